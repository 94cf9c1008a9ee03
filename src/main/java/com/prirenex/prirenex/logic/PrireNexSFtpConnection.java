/*
 * Pulls SFTP upload credentials out of the "sftp_credentials" object in a server JSON response and
 * exposes them through getters. The fields are read in order inside one try block. A missing
 * object or key stops parsing at that point, leaving that field and every later one null, and the
 * exception is swallowed without any sign to the caller.
 */
package com.prirenex.prirenex.logic;

import org.json.JSONException;
import org.json.JSONObject;

public class PrireNexSFtpConnection{
	
	String port, host, projectFile, password, user, fileLocation;
	
	public PrireNexSFtpConnection(JSONObject result)
	{
		try {
			JSONObject sftpCreds= result.getJSONObject("sftp_credentials");
			// The port stays a string; any numeric conversion is left to the user of the getter.
			port            = sftpCreds.getString("port");
			host            = sftpCreds.getString("host");
			projectFile     = sftpCreds.getString("file_name");
			password        = sftpCreds.getString("password");
			user            = sftpCreds.getString("user");
			fileLocation    = sftpCreds.getString("file_location");
		} catch (JSONException e) {}
		
	}

	public String getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}


	public String getProjectFile() {
		return projectFile;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public String getFileLocation() {
		return fileLocation;
	}
	
	
}
