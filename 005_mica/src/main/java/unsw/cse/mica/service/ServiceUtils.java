package unsw.cse.mica.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A collection of utilities used by services.
 */
public class ServiceUtils
{
    /**
     * Transmit a file to an agent.
     * @param port the port to transmit the file to
     * @param file the file to transmit
     * @param timeout the timeout to accept a connection for
     */
    public static void transmitFile(int port, File file, int timeout) throws ServiceException
    {
        ServerSocket sock;
        Socket s;
        try
        {
            sock = new ServerSocket();
            sock.setReuseAddress(true);
            // The timeout in milliseconds bounds only accept(); 0 waits forever, and expiry
            // surfaces as a ServiceException.
            sock.setSoTimeout(timeout);
            // Must come after setReuseAddress, which only takes effect before bind. It binds to
            // localhost, so only connections from the same host are accepted.
            sock.bind(new InetSocketAddress("localhost", port));
        }
        catch(IOException e)
        {
            throw new ServiceException(e);
        }
        
        try
        {
            s = sock.accept();
        }
        catch(IOException e)
        {
            // The listening socket is closed before reporting. If that close fails, its error is
            // thrown in place of the accept failure.
            try
            {
                sock.close();
            } catch(IOException e2)
            {
            throw new ServiceException(e2);
            }
            throw new ServiceException(e);
        }
        
        FileInputStream in = null;
        try
        {
            byte buf[] = new byte[8192];
            in = new FileInputStream(file);
            int read = in.read(buf);
            // read() returns -1 at end of file, so every chunk of up to 8192 bytes is sent,
            // including a final short one.
            while(read >= 0)
            {
System.out.println("Writing " + read + " bytes");
                s.getOutputStream().write(buf, 0, read);
                read = in.read(buf);                
            }
            in.close();
            s.getOutputStream().flush();
            // Closing ends the receiver's read loop and frees the port for the next transfer.
            s.close();
            sock.close();
        }
        catch(IOException e)
        {
            try
            {
                if(in != null)
                    in.close();
                s.close();
                sock.close();
            } catch(IOException e2)
            {
                throw new ServiceException(e2);
            }
            throw new ServiceException(e);
        }
    }
    
    /**
     * Receive a file from an agent.
     * @param host the host to connect to
     * @param port the port to connect to on the host
     * @param f where to store the file
     * @param maxBytes the number of bytes after which reading stops
     */
    public static void receiveFile(String host, int port, File f, int maxBytes) throws ServiceException
    {
        Socket s = null;
        try
        {
            // Connects at once, so the sender must already be listening, as transmitFile does.
            s = new Socket(host, port);
        }
        catch(IOException e)
        {
            throw new ServiceException(e);
        }
            
        FileOutputStream out = null;
        try
        {
            byte buf[] = new byte[8192];
            out = new FileOutputStream(f);
            int read = s.getInputStream().read(buf);
            int totalread = 0;
            while(read >= 0)
            {
System.out.println("Read " + read + " bytes");
                out.write(buf, 0, read);
                totalread += read;
                // The byte limit is checked after each chunk, so the file
                // can exceed it by up to one buffer. With a limit of 10000, two full 8192-byte
                // reads store 16384 bytes.
                if(totalread >= maxBytes)
                    break;
                read = s.getInputStream().read(buf);                
            }
            out.flush();
            out.close();
            s.getInputStream().close();
        }
        catch(IOException e)
        {
            try
            {
                if(out != null)
                    out.close();
                s.close();
            } catch(IOException e2)
            {
                throw new ServiceException(e2);
            }
            throw new ServiceException(e);
        }
        try
        {
            s.close();
        }
        catch(IOException e)
        {
            throw new ServiceException(e);
        }        
    }
    
    
    /**
     * Mainline for test purposes - send or receive file interface.
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception
    {
        // Both modes use port 7707. The third argument is the accept timeout for -send and the
        // byte limit for -receive. "-recieve" is accepted as an alias.
        if(args[0].equals("-send"))
            transmitFile(7707, new File(args[1]), Integer.parseInt(args[2]));
        else if(args[0].equals("-receive") || args[0].equals("-recieve"))
            receiveFile("localhost", 7707, new File(args[1]), Integer.parseInt(args[2]));
        else
        {
            System.out.println("Usage:");
            System.out.println(ServiceUtils.class.getName() + " -send [file] [accepttimeout]");
            System.out.println(ServiceUtils.class.getName() + " -receive [file] [size]");
        }
    }
}
