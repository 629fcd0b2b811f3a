/*
 * Runs a transfer for a RemoteFile. load starts an UploadJob and save starts a DownloadJob. Each
 * method can wait for the job by calling join before returning it, so the caller can read its
 * final state.
 */
package com.zaldenia.services.certificate.document;

import com.zaldenia.services.certificate.fransfer.DownloadJob;
import com.zaldenia.services.certificate.fransfer.Job;
import com.zaldenia.services.certificate.fransfer.UploadJob;

public class RemoteFileManager {

    public Job load(RemoteFile remoteFile, boolean waitForCompletation) throws Exception {
    	Job job = new UploadJob(remoteFile);
    	job.start();
    	if (waitForCompletation) {
    		// Without this wait, the returned job may still be running and its state may not be
    		// final yet.
    		job.join();
    	} 
    	return job;
    }

    public Job save(RemoteFile remoteFile, boolean waitForCompletation) throws Exception {
        Job job = new DownloadJob(remoteFile);
        job.start();
        if (waitForCompletation) {
        	job.join();
        } 
        return job;
    }
    
}
