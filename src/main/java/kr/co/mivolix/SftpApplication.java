package kr.co.mivolix;

import org.springframework.beans.factory.config.CustomScopeConfigurer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.SimpleThreadScope;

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

	/**
	 * "thread" 스코프 등록 - Registers the "thread" scope that SftpService uses
	 */
	@Bean
	public static CustomScopeConfigurer threadScope() {
		CustomScopeConfigurer configurer = new CustomScopeConfigurer();
		configurer.addScope("thread", new SimpleThreadScope());
		return configurer;
	}
}
