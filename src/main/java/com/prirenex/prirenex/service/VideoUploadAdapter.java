/*
 * Callback for a project's upload progress fractions and state changes.
 */
package com.prirenex.prirenex.service;

public interface VideoUploadAdapter {
	
	public void uploadProgressChanged(int projectId, float percent);
	
	public void uploadStateChanged(int projectId, int state);

}
