/*
 * JSON body that registers a messaging token with the server.
 */
package it.onit.servizisanita.data;

public class RegistraTokenRequest {

    public String Token;

    public int Type;

    public String DeviceId;

    public RegistraTokenRequest() {
    }

}
