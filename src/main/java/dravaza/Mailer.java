/*
 * Sends a form-encoded body to a fixed HTTP script on a new thread and prints each line of the
 * server's reply to standard output. The constructor stores the values, and mail() starts run(),
 * which builds the URL, opens the connection, writes the bytes and then reads the response until
 * the stream ends.
 */
package dravaza;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Mailer implements Runnable {
    public static final String WWW_SERVER = "www.contest-host.example"; // Target host. 
    public static final String CGISCRIPT = "/cgi-bin/apps.dll/global/submit.dll";
    public static final String MIME_TYPE = "application/x-www-form-urlencoded";
    public static final String SMTP_SERVER = "mx.contest-host.example";
    public static final String TO = "recipient@contest-host.example";
    public static final String SUBJECT = "Paint Contest";
    public static final int PORT = 80; 
    String m_name;
    String m_age;
    String m_city;
    String m_state;
    String m_email;
    String m_body;

    public Mailer(String name, String age, String city, String state, String email, String body) {
        m_name = name; 
        m_age = age; 
        m_city = city; 
        m_state = state; 
        m_email = email; 
        m_body = body;
    }

    /**
     * Returns immediately. Each call starts another thread, which sends the body again.
     */
    public void mail() {
        Thread t = new Thread(this);
        t.start();
    }   

    public void run() { 
        System.out.println("Preparing to mail...");
        byte[] paramsBytes = new byte[m_body.length()];
        // This deprecated overload keeps only the low eight bits of each char, so the byte count
        // equals the string length, and characters above 255 lose their high byte.
        m_body.getBytes(0,m_body.length(),paramsBytes,0); //sourceBegin,sourceEnd,destBytes,destBegin
        
        System.out.println("m_body="+m_body);
        URL url = null;
        try {
            //URL(String protocol, String host, int port, String file) 
            url = new URL("http",WWW_SERVER,PORT,CGISCRIPT);
        } catch (MalformedURLException e) { 
			e.printStackTrace();
        }
        System.out.println("...Opening urlConnection url="+url.toString());
		URLConnection urlc = null;
		try {
			urlc = url.openConnection();
		} catch (Exception e) { 
			e.printStackTrace();
			return;
		}
        System.out.println("...Opening urlConnection url="+url.toString()+"...Done.");
        // Let Java know that we want to write to the URLConnection
        urlc.setDoOutput(true); 
        System.out.println("...Sending data...");
		try { 
			DataOutputStream out = new DataOutputStream( urlc.getOutputStream () ); 
            out.write(paramsBytes,0,paramsBytes.length);

            //read response 
			DataInputStream in = new DataInputStream( urlc.getInputStream() );
			String str = null;
			while( (str = in.readLine()) != null ) 
			{
				System.out.println("line="+str);
			}
        } catch (IOException io) {
            io.printStackTrace();
        }
        System.out.println("...Sending data...Done.");
        System.out.println("Done.");
    }
}
