/*
 * A checked exception that carries the client whose connection failed, built from a message or a
 * cause.
 */
package com.syrorio.srv.http;

/**
 * A failure of the connection to a client.
 */
public class ClientException extends Exception
{
    protected Client client;

    public ClientException(Client client, Exception ex)
    {
        // Keeps ex as the cause, with its message.
        super(ex.getMessage(), ex);
        this.client = client;
    }

    public ClientException(Client client, String msg)
    {
        super(msg);
        this.client = client;
    }

    public Client getClient()
    {
        return client;
    }
}
