package com.zaldenia.services.certificate.fransfer;

import com.zaldenia.services.certificate.document.RemoteFile;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ejecutable.
 * 
 */
public abstract class Job extends Thread {
    private final static Logger logger = LoggerFactory.getLogger(Job.class);
    /**
     * Estados de la tarea.
     * 
     */
    public enum JobState {
	/**
	 * Recien creada.
	 */
	idle,
	/**
	 * En curso.
	 * 
	 */
	running,
	/**
	 * Parada.
	 * 
	 */
	stopped,
	/**
	 * Finalizó sin errores.
	 * 
	 */
	finished,
	/**
	 * Se abortó la ejecución.
	 * 
	 */
	aborted
    }
    
    /**
     * Estado de la ejecución.
     * 
     */
    private JobState jobState = JobState.idle;
    
    /**
     * Nombre de la tarea.
     * 
     */
    private String jobName = "";
    
    /**
     * Agregar un evento cuando haya finalizado el trabajo.
     * @param jobDoneListener Evento.
     */
    public void addDoneListener(JobDoneListener jobDoneListener) {
    }

    /**
     * Obtener el estado actual del trabajo.
     * 
     * @return Estado actual del trabajo.
     */
    public JobState getJobState() {
	// Set by run, or by any caller through setJobState.
	return jobState;
    }

    /**
     * Agregar un documento al resultado.
     * 
     * @param document
     *            Documento.
     */
    public void addResult(RemoteFile document) {
    }

    /**
     * Agregar resultado.
     * 
     * @param uncompress
     *            Resultado.
     */
    public void addResult(List<RemoteFile> uncompress) {
    }

    /**
     * Establecer el estado del trabajo.
     * 
     * @param jobState
     *            Estado actual.
     */
    public void setJobState(JobState jobState) {
	this.jobState = jobState;
    }

    /**
     * Ejecutar la tarea.
     * 
     * @throws Exception
     *             Se produjo un error al ejecutar la tarea.
     */
    public abstract void execute() throws Exception;

    /**
     * Thread runner.
     * 
     */
    @Override
    public void run() {
	// Only finished or aborted are ever set here. Exceptions are logged and not rethrown, so
	// callers must check getJobState after waitForTermination to detect a failure.
	try {
	    // jobName has no setter, so the thread is always named "Job  runner", with two spaces.
	    setName("Job " + this.jobName + " runner");
	    execute();
	    this.jobState = JobState.finished;
	} catch (Exception e) {
	    this.jobState = JobState.aborted;
	    logger.error("", e);
	}
    }

    /**
     * Esperar el término de la tarea.
     * 
     * @throws Exception
     *             Se produjo un error al esperar.
     */
    public void waitForTermination() throws Exception {
	// Blocks until run returns. If start was never called, join returns at once and the state
	// stays idle.
	try {
	    join();
	} catch (InterruptedException e) {
	    logger.error("", e);
	    throw new Exception(e);
	}
    }
}
