/*
 * Gives every message the same file name, set through the constructor or setFilename; the
 * no-argument constructor leaves it null until it is set.
 */
package com.vellelia.dee.integration.handle;

import org.springframework.integration.file.FileNameGenerator;
import org.springframework.messaging.Message;

public class FileNameSet implements FileNameGenerator {
	
	@Override
	public String generateFileName(Message<?> message) {
		return filename;
	}

	private String filename;
	
	public FileNameSet(String filename){
		this.filename=filename;
	}
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public FileNameSet(){
	
	};

}
