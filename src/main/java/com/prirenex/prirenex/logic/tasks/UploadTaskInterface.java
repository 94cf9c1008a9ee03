/*
 * Callbacks through which upload work reports progress, transfer end, initialization, server-side
 * final state and deletion back to its owner.
 */
package com.prirenex.prirenex.logic.tasks;

import com.prirenex.prirenex.logic.PrireNexSFtpConnection;
import com.prirenex.prirenex.logic.TransferStatus;

public interface UploadTaskInterface {

	public void progressChanged(float rate);

	public void uploadFinished(TransferStatus status);

	public void initializationFinished(PrireNexSFtpConnection result);

	public void uploadFinalized(String sftpState);

	public void uploadDeleted(boolean success);
}
