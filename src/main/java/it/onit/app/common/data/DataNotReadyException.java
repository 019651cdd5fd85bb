package it.onit.app.common.data;

/**
 * Thrown when data is asked for before it has been loaded.
 */
public class DataNotReadyException extends Exception {

    public DataNotReadyException() {
        super("Dati non ancora caricati");
    }

}
