/*
 * Stand-in for the MIDP runtime's own ResourceInputStream: a stream over the resource of that name
 * at the root of the JAR.
 */
package com.sun.midp.io;

import java.io.IOException;
import java.io.InputStream;

public class ResourceInputStream extends InputStream
{
    private final InputStream in;

    public ResourceInputStream(String name) throws IOException
    {
        this.in = ResourceInputStream.class.getResourceAsStream("/" + name);
        if (this.in == null)
        {
            throw new IOException("resource not found: " + name);
        }
    }

    public int read() throws IOException
    {
        return this.in.read();
    }

    public void close() throws IOException
    {
        this.in.close();
    }
}
