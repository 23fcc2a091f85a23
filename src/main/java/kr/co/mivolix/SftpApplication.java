package kr.co.mivolix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * <pre>
 * 
 * Desc : SFTP 백엔드 기동 - Starts the SFTP back end
 * </pre>
 *
 */
@SpringBootApplication
public class SftpApplication {

	public static void main(String[] args) {
		SpringApplication.run(SftpApplication.class, args);
	}
}
