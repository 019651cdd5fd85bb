/*
 * Server reply: a success flag plus an error message on failure.
 */
package it.onit.servizisanita.data;

public class BaseResponse {

    public boolean successo;

    public String messaggioErrore;

    public BaseResponse()
    {
    }

}
