package kr.co.mivolix.sftp.vo;

import lombok.Data;

/**
 * <pre>
 * 
 * Desc : SFTP 파일 정보 - File information on the sftp server
 * </pre>
 *
 */
@Data
public class FileInfo {

	/**
	 * 디렉토리
	 */
	private String dir;
	/**
	 * 파일명
	 */
	private String fileName;
	/**
	 * 파일 크기
	 */
	private long size;
}
