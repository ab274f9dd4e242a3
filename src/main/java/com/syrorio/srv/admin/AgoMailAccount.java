/*
 * Holds one mail account's settings (user, password, server, port, protocol and mail API choice)
 * and delivers that account's mail to the listeners registered for it. fireMailListeners runs in
 * three phases: beforeMailReceived for each holder entry with a non-null listener, then every
 * message on the server goes to each collected listener's mailReceived, then afterMailReceived and
 * data-store closing for each. Messages are read either with the in-package POP3 client and parser
 * or with JavaMail, chosen from mailopt and protocol. Each listener call runs under that entry's
 * context class loader, and the thread's own loader is restored afterwards.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgiMailAccount;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.SrvAdmResources;
import com.syrorio.srv.busobj.AgiInitDatas;
import com.syrorio.srv.busobj.AgiMailListener;
import com.syrorio.srv.busobj.AgoMailEvent;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.busobj.ObjectHolderEntry;
import com.syrorio.srv.busobj.PvMailException;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.mail.AgCharInputStreamReader;
import com.syrorio.srv.mail.AgoBufferingReader;
import com.syrorio.srv.mail.AgoByteStore;
import com.syrorio.srv.mail.AgoInternetClientException;
import com.syrorio.srv.mail.AgoMIMEPart;
import com.syrorio.srv.mail.AgoMailParser;
import com.syrorio.srv.mail.AgoPOP3Client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class AgoMailAccount implements AgiMailAccount{

	private int 		m_port;
	private ObjectHolder		m_listeners;
	private String				m_mailUser;
	private String				m_password;

	private String		m_popServer;
	/**
	 * The default of 110 survives only with the no-argument constructor; every other constructor
	 * and init overwrite it.
	 */
	private int 		m_popPort = 110;
	private String		m_protocol;
	private String		m_mailopt;
	private String		m_classname;
	private httpd		m_server;
	private AgiSession 		m_session;
	private String 		m_secret;
	/**
	 * Set true by setPassword and never reset here; read through getPwdChanged.
	 */
	private	boolean	m_pwdChanged;
	
	/**
	* Construct a unique mail account object with the parameters specified.
	 */
	public AgoMailAccount(String user,String passwd,String server,int port,String protocol,String mailopt){
		m_mailUser = user;
		m_password = passwd;
		m_popServer = server;
		m_popPort = port;
		m_protocol = protocol;
		m_mailopt = mailopt;
		// Stored so equals can compare the class names of two accounts; equals compares them with
		// == rather than equals().
		m_classname = getClass().getName();
	}
	
	/**
	* Default constructor.
	 */
	public AgoMailAccount(){
	}
	
	/**
	* Construct an account with the information specified.
	 */
	public AgoMailAccount(httpd server,String name,String popServer,int popPort,String password,String protocol,String mailopt,AgiSession session){
		m_server = server;
		m_session = session;
		m_mailUser = name;
		m_popServer = popServer;
		m_popPort = popPort;
		m_password = password;
		m_protocol = protocol;
		m_mailopt = mailopt;
		// m_listeners is assigned only here, keyed by the account name; the other constructors and
		// init leave it null, so the listener methods and fireMailListeners need an account built
		// through this constructor.
		m_listeners = server.getMailObjectHolder(name);
		m_classname = getClass().getName();
	}

	/**
	* Init properties.
	 */
	@Override
	public void init(String user,String passwd,String server,int port){
		// With protocol "Pop3" and mailopt "AgoMail", neither "javamail" nor "imap" matches, so
		// fireMailListeners reads mail with the POP3 client branch.
		init(user,passwd,server,port,"Pop3","AgoMail");
	}

	/**
	* Init properties.
	 */
	public void init(String user,String passwd,String server,int port,String protocol,String mailopt){
		m_mailUser = user;
		m_password = passwd;
		m_popServer = server;
		m_popPort = port;
		m_protocol = protocol;
		m_mailopt = mailopt;
		m_classname = getClass().getName();
	}

	/**
	* Get the username for this account.
	 */
	@Override
	public String getUserName(){
		return m_mailUser;
	}

	/**
	* Get the server for this account.
	 */
	@Override
	public String getServerName(){
		return m_popServer;
	}

	/**
	* Get the port for this account.
	 */
	@Override
	public int getPort(){
		return m_popPort;
	}
	
	/**
	* Get the password for this account.
	 */
	@Override
	public String getPassword(){
		return m_password;
	}
	
	/**
	* Get the protocol for this account.
	 */
	@Override
	public String getProtocol(){
		return m_protocol;
	}
	
	/**
	* Get the mail API to be used for this account
	 */
	@Override
	public String getMailopt(){
		return m_mailopt;
	}
	
	/**
	* Set the user name for this account.
	 */
	@Override
	public void setUserName(String user){
		m_mailUser = user;
	}
	
	/**
	* Set the password for this account.
	 */
	@Override
	public void setPassword(String passwd){
		m_password = passwd;
		m_pwdChanged = true;
	}
	
	/**
	* Set the server for this account.
	 */
	@Override
	public void setServerName(String server){
		m_popServer = server;
	}
	
	/**
	* Set the port for this account.
	 */
	@Override
	public void setPort(int port){
		m_popPort = port;
	}
	
	/**
	* Set the protocol for this account.
	 */
	@Override
	public void setProtocol(String protocol){
		m_protocol = protocol;
	}
	
	/**
	* Set the mail API to be used for this account
	 */
	@Override
	public void setMailopt(String mailopt){
		m_mailopt = mailopt;
	}
	
	/**
	* Returns the AgiServer for this POP account.
	 */
	@Override
	public AgiServer getAgiServer(){
		// Prefers the session given at construction; without one, m_server must be set so its
		// session can supply the server.
		if (m_session != null){
			return m_session.getAgiServer();
		}
		else{
			return m_server.getSession().getAgiServer();
		}
	}
	
	/**
	* Add a mail event listener to this POP account.
	 */
	@Override
	public void addListener(String name,String db,boolean persistent){
		m_listeners.add(name,db,persistent);
	}
	
	/**
	* Remove a mail event listener from this POP account.
	 */
	@Override
	public boolean removeListener(String name,String db){
		return m_listeners.remove(name,db);
	}
	
	/**
	* List the mail event listeners associated with this POP account
	 */
	@Override
	public AgMetaData listAsMeta(String dbname){
		return m_listeners.listAsMeta(dbname);	
	}
	
	/**
	* Fire all mail event listeners and remove the message from the mail server.
	 */
	public void fireMailListeners() throws PvMailException{
		if (m_server.isTrace()){
			m_server.trace("Firing mail listeners for "+m_mailUser);
		}
		
		Thread thr = Thread.currentThread();
		// Kept so every listener call can switch to its entry's loader and then switch back in a
		// finally block.
		ClassLoader oldContextClassLoader = thr.getContextClassLoader();
		
		int size = m_listeners.size();
		int i=0;
		// These three vectors stay parallel: index i in each holds the listener, its event and its
		// class loader.
		Vector events = new Vector(size);
		Vector listeners = new Vector(size);
		Vector loaders = new Vector(size);
		
		//Run the beforeMailReceived first.
		Enumeration enumeration = m_listeners.elements();
		while (enumeration.hasMoreElements()){
			ObjectHolderEntry ohe = (ObjectHolderEntry)enumeration.nextElement();
			AgiMailListener l = (AgiMailListener)ohe.getObject();
			// An entry with no listener object is skipped in all three phases.
			if (l == null)
				continue;
			
			
			String name = ohe.getName();
			String db = ohe.getDatabase();
			
			// One event per listener is reused for every message and for the after phase, so its
			// data stores live across the whole run.
			AgoMailEvent e = new AgoMailEvent(this,db,m_session);
			e.setMessage(null);
			e.setMailMessage(null);
			e.initAgDatas(name);
			
			ClassLoader newContextClassLoader = ohe.getClassLoader();
			try{
				thr.setContextClassLoader(newContextClassLoader);
		
				// Listeners that implement AgiInitDatas set up their own data stores; for all
				// others the event sets them up itself.
				if (l instanceof AgiInitDatas){
					((AgiInitDatas)l).ag_initDataStores(e);
				}
				else{
					e.ag_initDataStoresAutomatically();
				}
				l.beforeMailReceived(e);
			}
			catch (Exception x){
				// The error is only logged; the listener is still added below, so it still gets
				// mail and afterMailReceived.
				getAgiServer().errlog("Exception running beforeMailReceived in mail listeners for "+m_mailUser+": "+x);
			}
			finally{
				thr.setContextClassLoader(oldContextClassLoader);
			}

			listeners.addElement(l);
			events.addElement(e);
			loaders.addElement(newContextClassLoader);
		}
		
		// Now the count of collected listeners, which can be lower than the holder's size when
		// entries were skipped.
		size = listeners.size();
		// With no listener to take it, the mail stays on the server.
		if (size == 0)
			return;
		boolean debug = ((m_server.getMailDebug() > 0) ? (true) : (false));
		PvMailException popFailure = null;
		// mailopt "AgoMail" with protocol "Pop3" takes the POP3 client; mailopt "javamail" or
		// protocol "IMAP" (either case) takes JavaMail.
		if (!m_mailopt.equalsIgnoreCase("javamail") && !m_protocol.equalsIgnoreCase("imap")){
			// Use AgoPOP3Client to get the message.
			AgoPOP3Client fPopClient = new AgoPOP3Client(debug);
			try{
				fPopClient.connect(m_popServer,m_popPort,m_mailUser,m_password);
			
				AgoMailParser mp = new AgoMailParser(debug);
				int msgCount = fPopClient.getMessageCount();
				for (int m=0;m<msgCount;m++){
					AgoByteStore msgData = fPopClient.getMessage(m);
					// The message is marked for deletion right after it is read, before parsing or
					// any listener runs, so a listener error does not keep it on the server.
					fPopClient.deleteMessage(m);
					InputStream in = msgData.getInputStream();
					AgoBufferingReader bread = new AgoBufferingReader(new AgCharInputStreamReader(in));
					AgoMIMEPart msg = mp.parseMessage(bread);
					// The stream is closed once parsed; listeners receive only the parsed message.
					in.close();
				
					//Run through each listener
					for (i=0;i<size;i++){
						AgoMailEvent me = (AgoMailEvent)events.elementAt(i);
						// The same parsed message object is handed to each listener in turn.
						me.setMessage(msg);
						AgiMailListener ml = (AgiMailListener)listeners.elementAt(i);
						try{
							thr.setContextClassLoader((ClassLoader)loaders.elementAt(i));
					
							ml.mailReceived(me);
						}
						catch (Exception x){
							getAgiServer().errlog("Exception running mailReceived in mail listeners for "+m_mailUser+": "+x);
						}
						finally{
							thr.setContextClassLoader(oldContextClassLoader);
						}
					}
				}
			
			}
			catch (AgoInternetClientException x){
				// The exception text selects the reported description: an authentication failure
				// text gives the authentication message, read or operation failure texts give the
				// reading message, and anything else gives the connecting message.
				String s = x.toString();
				if (s.indexOf("Unable to authenticate with POP3 server") != -1){
					s = "POP Client Failure while authenticating the user and the password for "+m_mailUser;
				}
				else if (s.indexOf("Unable to read message from server.") != -1 || s.indexOf("Unable to perform operation.") != -1){
					s = "POP Client Failure while reading mail for "+m_mailUser;
				}
				else{
					s = "POP Client Failure while connecting the mail Server for "+m_mailUser;
				}
				// Failures here are thrown once afterMailReceived and closeAllAgaDatas have run.
				// The JavaMail branch only logs its errors.
				popFailure = new PvMailException(x,s);
			}
			catch (IOException x){
				String s;
				s = "POP Client IO Failure while reading mail for "+m_mailUser;
				// Kept rather than thrown so the after phase and data-store closing still run
				// before it is raised.
				popFailure = new PvMailException(x,s);
			}
			finally{	
				// Runs on success and failure alike, before the after phase.
				fPopClient.disconnect();
			}
		}else {
			// Use javamail to get the message

		    boolean bGotMsgs = false;
		    Folder folder = null;
		    Store store = null;

		    try {
		      Properties props = System.getProperties();
		      // Uses the shared default JavaMail session built from the system properties.
		      Session session = Session.getDefaultInstance(props, null);
		      session.setDebug(false);
		      // The store type is the lowercased protocol, for example "IMAP" gives "imap" and
		      // "Pop3" gives "pop3".
		      store = session.getStore(m_protocol.toLowerCase());
				
		      //Connect
		      store.connect(m_popServer, m_popPort, m_mailUser, m_password);

		      //specify folder
		      folder = store.getDefaultFolder();
		      if (folder == null) throw new NullPointerException("No default mail folder");
		      folder = folder.getFolder("INBOX");
		      if (folder == null) throw new NullPointerException("Unable to get folder: " + folder);

		      //open folder
		      folder.open(Folder.READ_WRITE);

			  //get messages
			  Message[] messages = folder.getMessages();
		
			  if (messages.length > 0){
		        // Envelope, flags and the X-Mailer header are fetched for all messages in one call
		        // before dispatch.
		        FetchProfile fp = new FetchProfile();
		        fp.add(FetchProfile.Item.ENVELOPE);
		        fp.add(FetchProfile.Item.FLAGS);
		        fp.add("X-Mailer");
		        folder.fetch(messages, fp);
				// Tells the finally block to close the folder with expunge, which happens only
				// when at least one message was fetched.
				bGotMsgs = true;
			
			    for (int m=0;m<messages.length;m++){

					for (i=0;i<size;i++){
						AgoMailEvent me = (AgoMailEvent)events.elementAt(i);
						me.setMailMessage(messages[m]);
						// Set before each listener call, so the message is already flagged deleted
						// while listeners handle it.
						messages[m].setFlag(javax.mail.Flags.Flag.DELETED, true);

						AgiMailListener ml = (AgiMailListener)listeners.elementAt(i);
						try{
							thr.setContextClassLoader((ClassLoader)loaders.elementAt(i));
							ml.mailReceived(me);
						}
						catch (Exception x){
							getAgiServer().errlog("Exception running mailReceived in mail listeners for "+m_mailUser+": "+x);
						}
						finally{
							thr.setContextClassLoader(oldContextClassLoader);
						}
					}
				}

				// IMAP folders are expunged explicitly here as well as on close.
				if (m_protocol.equalsIgnoreCase("imap"))
					folder.expunge();
			}

		    }
		    catch (NoSuchProviderException e){
		      // JavaMail errors are only logged, never rethrown, so the after phase still runs for
		      // every listener.
		      getAgiServer().errlog("NoSuchProviderException for "+m_mailUser+": "+e);
  			} catch (NullPointerException e){
		      getAgiServer().errlog("NullPointerException for "+m_mailUser+": "+e);
		    }catch (MessagingException e){
		      getAgiServer().errlog("MessagingException for "+m_mailUser+": "+e);
  			} catch (Exception e){
		      getAgiServer().errlog("Exception for "+m_mailUser+": "+e);
		    } finally{
		      try {
		        if(folder != null){
		          // Passing bGotMsgs removes the flagged messages on close only when messages were
		          // fetched.
		          folder.close(bGotMsgs); folder = null;
		        }
		      } catch (Exception e) {
		        getAgiServer().errlog("Exception closing folder for "+m_mailUser+": "+e);
		      }
		      try {
		        if(store != null){
		          store.close(); store = null;
		        }
		      } catch (Exception e) {
		        getAgiServer().errlog("Exception closing store for "+m_mailUser+": "+e);
		      }
		    }

		}
		
		//Run the afterMailReceived last.
		for (i=0;i<size;i++){
			AgoMailEvent me = (AgoMailEvent)events.elementAt(i);
			// Both message references are cleared so afterMailReceived never sees the last message
			// handled.
			me.setMessage(null);
			me.setMailMessage(null);

			AgiMailListener ml = (AgiMailListener)listeners.elementAt(i);
			try{
				thr.setContextClassLoader((ClassLoader)loaders.elementAt(i));

				ml.afterMailReceived(me);
			}
			catch (Exception x){
				getAgiServer().errlog("Exception running mailReceived in mail listeners for "+m_mailUser+": "+x);
			}
			finally{
				thr.setContextClassLoader(oldContextClassLoader);
			}
			
			// Runs even when afterMailReceived threw, because that exception was caught above.
			me.closeAllAgaDatas();
		}
		
		// A POP failure is raised only after every listener's after phase and store closing; the
		// finishing trace is then skipped.
		if (popFailure != null)
			throw popFailure;
		
		if (m_server.isTrace()){
			m_server.trace("Finished firing all mail listeners for "+m_mailUser);
		}
		
	}
	
	@Override
	public boolean equals(Object o){
		try{
			if (o == null)
				return false;
			AgoMailAccount m = (AgoMailAccount)o;
			// Two accounts are equal when class name, user, server and port match; password,
			// protocol and mailopt are not compared.
			return m.m_classname == m_classname && m.m_mailUser.equals(m_mailUser) && m.m_popServer.equals(m_popServer) && m.m_popPort == m_popPort;
		}
		catch (ClassCastException x){
			return false;
		}
	}
	
	@Override
	public int hashCode(){
		// Uses only the class name, so all accounts of one class share a hash code; this stays
		// consistent with equals, which also compares the class name.
		return m_classname.hashCode();
	}
	
	@Override
	public String toString(){
		String str = getClass().getName()+"@"+Integer.toHexString(hashCode())+": ";

		String[] summary = new String[3];
		summary[0] = m_mailUser; summary[1] = m_popServer; summary[2] = new Integer(m_popPort).toString();
		// Resource message 127 is built from user, server and port in that order.
		str += SrvAdmResources.getIC().buildMessage(127,summary);
		return str;
	}	
	
	
	public String getUniqueName(){
		String un =  getClass().getName()+":";
		// Gives class name, user, server and port joined by colons, for example
		// "...AgoMailAccount:u1:host:110".
		un += m_mailUser+":"+m_popServer+":"+new Integer(m_popPort).toString();
		return un;
	}
	
	/**
	 * The secret is stored apart from m_password and is readable only within this package.
	 */
	void setSecret(String password){
		m_secret = password;
	}
	
	String getSecret(){
		return m_secret;
	}
	
	boolean getPwdChanged(){
		return m_pwdChanged;
	}
	
}
