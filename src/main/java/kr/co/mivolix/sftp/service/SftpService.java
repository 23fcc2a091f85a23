package kr.co.mivolix.sftp.service;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.ParseException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import kr.co.mivolix.common.util.DateUtil;
import kr.co.mivolix.sftp.vo.FileInfo;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * <pre>
 * 
 * Desc : SFTP - Operation Processing
 * </pre>
 *
 */
@Service
@Scope(value = "thread", proxyMode = ScopedProxyMode.TARGET_CLASS)	// 호출 스레드마다 접속(session, channel)을 따로 둠
@RequiredArgsConstructor
public class SftpService {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private final DateUtil dateUtil;

	/**
	 * JSch Session
	 */
	private Session session = null;
	/**
	 * Channel
	 */
	private Channel channel = null;
	/**
	 * ChannelSftp
	 */
	private ChannelSftp channelSftp = null;
	

	@Value("${sftp.host}")
	private String 	host;
	@Value("${sftp.user_name}")
	private String 	userName;
	@Value("${sftp.user_pass}")
	private String 	password;
	@Value("${sftp.port}")
	private int 	port;



	/**
	 * JSch 연결(접속)<br>
	  *Method logic serves all the sftp using log-in basic information. 
	 * @param host 서버 IP
	 * @param userName 유저명
	 * @param password 유저 패스워드
	 * @param port Port
	 * @param privateKey private key
	 */
	public void init(String host, String userName, String password, int port, String privateKey){
		JSch jSch = new JSch();
		try {
			if(privateKey != null){	// privateKey의 존재 유무에 따라 사용할 수 있는 방식이 다름
				jSch.addIdentity(privateKey);
			}
			jSch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			session	= jSch.getSession(userName, host, port);
			if(privateKey == null){	// privateKey가 없다면 password 설정
				session.setPassword(password);
			}
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "yes");	// known_hosts에 등록된 HostKey만 허용하는 설정
			session.setConfig(config);
			session.connect();
			channel	= session.openChannel("sftp");
			channel.connect();
		} catch (JSchException e) {
			logger.error("{}", e);
			throw new IllegalStateException(e);
		}


		channelSftp = (ChannelSftp) channel;
	}
	
	/**
	 * JSch 연결(접속)<br>
	  *Method logic serves all the sftp using log-in basic information. 
	 */
	public void init(){
		this.init(host, userName, password, port, null);
	}

	/**
	 * 패키지(디렉토리)생성<br>
	 * Method logic creating the sftp package under the directory it returns void type. 
	 * @param dir 디렉토리
	 * @param mkdirName 생성할 디렉토리명
	 */
	public void mkdir(String dir, String mkdirName) {
		try {
			channelSftp.cd(dir);
			channelSftp.mkdir(mkdirName);
		} catch (SftpException e) {
			logger.error("{}", e);
		} catch(Exception ex){
			logger.error("{}", ex);
		}
	}
	
	/**
	 * sftp 경로내에 조건이 충족된 파일을 가져오는 메서드(재귀호출)<br>
	 * Method logic to import the files in which the sftp condition is met on the path. it returns FileInfo vector
	 * @param dir 서버중 대상 디렉토리
	 * @param lsVec 결과를 담을 vector
	 * @param extension 파일 확장자
	 */

	@SuppressWarnings("unchecked")
	public Vector<FileInfo> ls(String dir, Vector<FileInfo> lsVec, String extension){
		@SuppressWarnings("rawtypes")
		Vector vecLs;
		try {
			vecLs = channelSftp.ls(dir);
			int vecSize = vecLs.size();
			for(int i = 0; i < vecSize; i++){
				LsEntry entry = (LsEntry) vecLs.get(i);
				String fileName = entry.getFilename(); 
				if(entry.getAttrs().isDir()){
					if(!fileName.equals(".") && !fileName.equals("..")){
						String dirNext = dir + fileName + "/";
						ls(dirNext, lsVec, extension);
					}else{
						continue;
					} 
				}else{
					String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1); 
					if(extension.equals(fileExtension)){
						FileInfo fileInfo = new FileInfo();
						fileInfo.setDir(dir);
						fileInfo.setFileName(fileName);
			    		lsVec.add(fileInfo); 
					}
				}
			}
		} catch (SftpException e) {
			logger.error("{}", e);
		} catch(Exception ex){
			logger.error("{}", ex);
		}
		return lsVec;
	}
	
	/**
	 * sftp 경로내에 파일 및 디렉토리를 가져오는 메서드<br> 
	 * Method logic to import the files and directories on the path. it returns FileInfo vector  
	 * @param dir 서버중 대상 디렉토리
	 * @param lsVec 결과를 담을 vector
	 */

	@SuppressWarnings("unchecked")
	public Vector<FileInfo> ls(String dir, Vector<FileInfo> lsVec){
		@SuppressWarnings("rawtypes")
		Vector vecLs;
		try {
			vecLs = channelSftp.ls(dir);
			int vecSize = vecLs.size();
			for(int i = 0; i < vecSize; i++){
				LsEntry entry = (LsEntry) vecLs.get(i);
				String fileName = entry.getFilename(); 
				FileInfo fileInfo = new FileInfo();
				fileInfo.setDir(dir);
				fileInfo.setFileName(fileName);
				lsVec.add(fileInfo); 
			}
		} catch (SftpException e) {
			logger.error("{}", e);
		} catch(Exception ex){
			logger.error("{}", ex);
		}
		return lsVec;
	}
	
	/**
	 * sftp 경로내에 파일을 가져오는 메서드(재귀호출)<br> 
	 * Method logic to import the files under the path with their size. it returns FileInfo vector  
	 * @param dir 서버중 대상 디렉토리
	 * @param lsVec 결과를 담을 vector
	 */
	@SuppressWarnings("unchecked")
	public Vector<FileInfo> list(String dir, Vector<FileInfo> lsVec){
		@SuppressWarnings("rawtypes")
		Vector vecLs;
		try {
			vecLs = channelSftp.ls(dir);
			int vecSize = vecLs.size();
			for(int i = 0; i < vecSize; i++){
				LsEntry entry = (LsEntry) vecLs.get(i);
				String fileName = entry.getFilename(); 
				if(entry.getAttrs().isDir()){
					if(!fileName.equals(".") && !fileName.equals("..")){
						String dirNext = dir + fileName + "/";
						list(dirNext, lsVec);
					}else{
						continue;
					} 
				}else{
					FileInfo fileInfo = new FileInfo();
					fileInfo.setDir(dir);
					fileInfo.setFileName(fileName);
					fileInfo.setSize(entry.getAttrs().getSize());
					lsVec.add(fileInfo); 
				}
			}
		} catch (SftpException e) {
			logger.error("{}", e);
		} catch(Exception ex){
			logger.error("{}", ex);
		}
		return lsVec;
	}
	
	/**
	 * SFTP 파일명 수정<br>
	 * Method logic appends an extension to the sftp file name. it returns boolean type 
	 * @param entry 대상 파일
	 * @param addExtension 추가할 확장자
	 * @throws SftpException
	 */
	public boolean modifyFileName(FileInfo entry, String addExtension) throws SftpException{
		String filePath = entry.getDir() + entry.getFileName();
		try {
			channelSftp.rename(filePath, filePath + "." + addExtension);
		} catch (SftpException e) {
			logger.error("{}", e);
			return false;
		}
		return true;
	}
	
	/**
	 * SFTP 파일명 수정<br>
	 * Method logic renames the sftp file. it returns boolean type 
	 * @param fileName 기존 파일명
	 * @param modifFileName 변경할 파일명
	 * @throws SftpException
	 */
	public boolean rename(String fileName, String modifFileName) throws SftpException{
		try {
			channelSftp.rename(fileName, modifFileName);
		} catch (SftpException e) {
			logger.error("{}", e);
			return false;
		}
		return true;
	}
	
	/**
	 * SFTP 파일 이동 (디렉토리)<br>
	 * Method logic to move the directory sftp file it returns boolean type 
	 * @param oldDir 이전 디렉토리
	 * @param newDir 신규 디렉토리
	 * @param entry filePath를 추출하여 이동하기 위한 파라미터
	 * @throws SftpException
	 */
	public boolean moveFile(String oldDir, String newDir, FileInfo entry) throws SftpException {
		String filePath = entry.getDir() + entry.getFileName();
		String targetPath = filePath.replaceAll(oldDir, newDir);
		String path = targetPath.substring(0, targetPath.lastIndexOf("/"));
		String[] pathArray = path.split("/");
		String mkPath = "";
		for(String p : pathArray){
			if(p.equals("")) continue;
			p = "/" + p;
			mkPath += p;
			try {
				//디렉토리 체크
				channelSftp.stat(mkPath);
			} catch (SftpException e) {
				System.out.println(mkPath + " not found");
				try {
					//디렉토리가 없다면 디렉토리 추가
					channelSftp.mkdir(mkPath);
				} catch (SftpException e1) {
					logger.error("{}", e1);
				}
			}
		}
		
		try {
			targetPath = targetPath + "." + dateUtil.currentTime("yyyyMMddHHmm");
			channelSftp.rename(filePath + ".ok", targetPath);
		} catch (SftpException e) {
			logger.error("{}", e);
			return false;
		}
		return true;
	}
	
	/**
	 * SFTP 파일 이동 (디렉토리)<br>
	 * Method logic to move the directory sftp file it returns boolean type 
	 * @param oldDir 이전 디렉토리
	 * @param newDir 신규 디렉토리
	 * @param filePath 이전 파일이 있는 곳
	 * @throws SftpException
	 */
	public boolean moveFile(String oldDir, String newDir, String filePath) throws SftpException {
		String targetPath = filePath.replaceAll(oldDir, newDir);
		try {
			targetPath = targetPath.substring(0,targetPath.indexOf(".txt"));
			channelSftp.rename(filePath, targetPath + ".txt");
		} catch (SftpException e) {
			logger.error("{}", e);
			return false;
		}
		return true;
	}
	
	/**
	 * SFTP 파일 이동 (fullPath)<br>
	 * Method logic to move the full path sftp file it returns boolean type 
	 * @param source 이전 파일
	 * @param target 신규 파일 경로
	 * @throws SftpException
	 */
	public boolean moveFile(String source, String target) throws SftpException {
		try {
			channelSftp.rename(source, target);
		} catch (SftpException e) {
			logger.error("{}", e);
			return false;
		}
		return true;
	}
	
	/**
	 * SFTP 지정 일수 이상 지난 파일 삭제(재귀호출)<br>
	 * Method logic to delete files in sftp whose name suffix (yyyyMMdd) is older than the given days
	 * @param path 디렉토리
	 * @param day 기준 일수
	 * @throws SftpException
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	public boolean removeFile(String path, int day) throws SftpException, ParseException {
		System.out.println("path ==> " + path);
		Vector<LsEntry> vecLs = channelSftp.ls(path);
		int vecSize = vecLs.size();
		for (int i = 0; i < vecSize; i++) {
			LsEntry entry = vecLs.get(i);
			String fileName = entry.getFilename();
			if (entry.getAttrs().isDir()) {
				if (fileName.equals(".") || fileName.equals("..")) {
					continue;
				} else {
					String dirNext = path + fileName + "/";
					removeFile(dirNext, day);
				}
			} else {
				String mDateStr = fileName.substring(fileName.lastIndexOf(".") + 1);
				boolean isExpired = dateUtil.compareDate(mDateStr, "yyyyMMdd", day);
				System.out.println(isExpired);
				if(isExpired){
					String filePath = path + fileName;
					channelSftp.rm(filePath);
				}
			}
		}
		return true;
	}
	
	/**
	 * SFTP 파일 삭제
	 * Method logic to delete a file in sftp
	 * @param path 파일 경로
	 * @return boolean
	 * @throws SftpException
	 * @throws ParseException
	 */
	public boolean removeFile(String path) throws SftpException, ParseException {
		System.out.println("path ==> " + path);
		channelSftp.rm(path);
		return true;
	}
	
	/**
	 * SFTP 파일 업로드(기본 경로)<br>
	 * Method logic uploading a file to an sftp. it returns void type
	 * @param dir 업로드 디렉토리
	 * @param file 단일 파일 업로드 파라미터
	 * @throws IOException
	 */
	public void upload(String dir,File file) throws IOException{
		try(FileInputStream in = new FileInputStream(file)){
			channelSftp.cd(dir);
			channelSftp.put(in,file.getName());
		}catch (SftpException e) {
			logger.error("{}", e);
		} catch(FileNotFoundException e){
			logger.error("{}", e);
		}
	}
	
	/**
	 * SFTP 파일 업로드<br>
	 * Method logic uploading a stream to an sftp. it returns boolean type
	 * @param dir 업로드 디렉토리
	 * @param name 업로드할 파일명
	 * @param in 업로드할 데이터
	 * @throws IOException
	 */
	public boolean upload(String dir, String name, InputStream in) throws IOException{
		try {
			channelSftp.cd(dir);
			channelSftp.put(in, name);
			channelSftp.chmod(0777, name);
		} catch (SftpException e) {
			logger.error("{}", e);
			return false;
		} catch (Exception e){
			logger.error("{}", e);
			return false;
		}
		return true;
	}
	
	/**
	 * SFTP 파일 다운로드<br>
	 * Method logic downloading the sftp file. it returns void type
	 * @param dir 다운로드할 디렉토리
	 * @param downloadFileName 다운로드할 파일명
	 * @param path 다운로드 로컬 경로
	 */
	public void download(String dir, String downloadFileName, String path) {

		try(InputStream in = channelSftp.get(dir + downloadFileName);
			FileOutputStream out = new FileOutputStream(new File(path));){
			
		 
			int i;

			while((i = in.read()) != -1){
				out.write(i);
			}
		} catch (SftpException | IOException e) {
			logger.error("{}", e);
		}

	}
	
	/**
	 * SFTP 파일 다운로드<br>
	 * Method logic downloading the sftp file. it returns the downloaded File, or null on failure
	 * @param dir 다운로드할 디렉토리
	 * @param downloadFileName 다운로드할 파일명
	 * @param fileName 다운로드 로컬 경로
	 */
	public File downloadFile(String dir, String downloadFileName, String fileName) {

		try(InputStream in = channelSftp.get(dir + downloadFileName);){
			File outFile = new File(fileName);
			try(FileOutputStream out = new FileOutputStream(outFile);){
				int i;
				while((i = in.read()) != -1){
					out.write(i);
				}
				return outFile;
			}catch(IOException e){
				logger.error("{}", e);
				return null;
			}

		} catch (SftpException | IOException e) {
			logger.error("{}", e);
			return null;
		}
	}
	
	
	public InputStream downloadInputStream(String dir, String downloadFileName) {
		InputStream in = null;
		try {
			in = channelSftp.get(dir + downloadFileName);
		} catch (SftpException e) {
			logger.error("{}", e);
		}
		return in;
	}

	/**
	 * 브라우저로 다운로드<br>
	 * Method logic streams the sftp file to the browser as an attachment. it returns void type
	 * @param dir 다운로드주소
	 * @param downloadFileName 다운로드할 파일명
	 * @param res response
	 * @throws Exception
	 */
	public void downloadBrowser(String dir, String downloadFileName, HttpServletResponse res) throws Exception {
		//inputstream
		InputStream in = null;
		BufferedInputStream bis = null;
		ServletOutputStream so = null;
		BufferedOutputStream bos = null;

		try {
			channelSftp.cd(dir);
			in = channelSftp.get(downloadFileName);
		} catch (SftpException e) {
			logger.error("{}", e);
			throw e;
		}

		try {
			res.setContentType("application/octet-stream");
			res.setHeader("Content-Disposition", "attachment;filename=\"" + downloadFileName + "\";");

			bis = new BufferedInputStream(in);
			so = res.getOutputStream();
			bos = new BufferedOutputStream(so);

			byte[] data = new byte[2048];
			int input = 0;
			while((input = bis.read(data)) != -1) {
				bos.write(data,0,input);
				bos.flush();
			}
		} catch (IOException e) {
			logger.error("{}", e);
		} finally {
			if(bos != null) bos.close();
			if(bis != null) bis.close();
			if(so != null) so.close();
		}
	}
	
	/**
	 * SFTP 파일 업로드(기본 경로)<br>
	 * Method logic uploading a file to an sftp. it returns void type
	 * @param dir 업로드 디렉토리
	 * @param fileName 단일 파일 업로드 path
	 * @throws IOException
	 */
	public void uploadOnServer(String dir, String fileName) throws IOException{
		File file = new File(fileName);
		try(FileInputStream in = new FileInputStream(file);){
			channelSftp.cd(dir);
			channelSftp.put(in,file.getName());
		}catch (SftpException e) {
			logger.error("{}", e);
		} catch(FileNotFoundException e){
			logger.error("{}", e);
		}
	}
	
	/**
	 * local 폴더의 하위 파일을 가져옴
	 * Method logic to import the following file in the local folder returns File array type
	 * @param dir 경로
	 * @param endsWith 파일 확장자
	 */
	public File[] listFiles(String dir, final String endsWith) throws Exception{
		File directory = new File(dir); 
		File[] listOfFiles = directory.listFiles(new FilenameFilter(){
            @Override 
            public boolean accept(File directory,String filename) {
                return filename.endsWith(endsWith); 
            } 
        });
		return listOfFiles;
	}
	
	/**
	 * file rename
	 * Method logic removes a trailing suffix from the local file name. it returns void type
	 * @param file 대상 파일
	 * @param toBeRemoved 제거하고픈 확장자
	 */
	public void renameBack(File file, String toBeRemoved) throws Exception {
		String originalPath = file.getAbsolutePath();
		int len = toBeRemoved.length();
		File newFile = new File(originalPath.substring(0, originalPath.length() - len));
		file.renameTo(newFile);
	}
	
	/**
	 * SFTP 전체 파일 업로드<br>
	 * Method logic uploading the local ".ing" files to an sftp. it returns void type
	 * @param localDirectory 로컬 파일경로
	 * @param targetDirectory 업로드할 서버 경로
	 * @param ext 업로드 후 변경할 확장자
	 * @throws Exception
	 */
	public void uploadAll(String localDirectory, String targetDirectory, String ext) throws Exception{
		File[] files = listFiles(localDirectory,".ing"); 
		channelSftp.cd(targetDirectory);
		for(File file : files){
			try(FileInputStream in = new FileInputStream(file);){
				channelSftp.put(in,file.getName());
				String newName = file.getName().split("\\.")[0] + ext;
				channelSftp.rename(file.getName(), newName);
			}catch (SftpException e) {
				logger.error("{}", e);
			} catch(FileNotFoundException e){
				logger.error("{}", e);
			}
		}
	}

	public void downloadAll(String dir, String downloadPath,String endsWith){
		FileOutputStream out = null;
		try {
			channelSftp.cd(dir);
			Vector<LsEntry> list = channelSftp.ls("*"+endsWith);
			for(LsEntry entry : list){
				try{
					out = new FileOutputStream(new File(downloadPath + entry.getFilename()));
				} catch (IOException e) {
					logger.error("{}", e);
					continue;
				}
		 
				try{
					channelSftp.get(entry.getFilename(), out);
				} finally {
					try{
						out.close();
					} catch (IOException e) {
						logger.error("{}", e);
					}
				}
				channelSftp.rename(entry.getFilename(), entry.getFilename().substring(0,entry.getFilename().length()-endsWith.length()) + ".ok");
			}

		} catch (SftpException e) {
			logger.error("{}", e);
		}


	}
	
	public void disconnection(){

		channelSftp.quit();
		session.disconnect();
		
	}
	
	/**
	 * SFTP 접속 체크
	 * @param host
	 * @param port
	 */
	public boolean ping(String host,int port)
	          throws Exception {
	    try{
	      Socket s=new Socket(host, port);
	      s.close();
	      return true;
	    }catch(IOException e){
	    }
	    return false;
	}
	
}
