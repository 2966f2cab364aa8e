/*
 * Checked exception that carries only a message and no cause.
 */
package fi.sylevik.netlab.dtn.scampi.core;

public class CoreException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public CoreException(String message) {
        super(message);
    }
    
}
