/*
 * Runs a TCP listener on the local host's address that hands each accepted client to its own
 * HiloSocket, passing along the SFTP working directory and briefcase name given at construction.
 * The socket is opened inside run, not in the constructor, so a bind failure only ends this
 * thread. The accept loop has no exit.
 */
package CALVOLIO;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class which represents each socket listening thread
 *
 */
class ServerThread implements Runnable
{

  /* ------------------------------------------------------------ */
  /** serversocket.
   */
  private ServerSocket serversocket;
  /** port.
   */
  private final int port;

  /** variable to hold SFTP Root Working Directory where Briefcase Files are stored at server end.
   */
  private String SFTPWORKINGDIR;

  /** variable to hold the name of Briefcase Directory.
   */
  private String BriefcaseName;

  /* ------------------------------------------------------------ */
  /** LOGGER variable for Logging implementation*.
   */
   private final static Logger fLogger = Logger.getLogger(MultiClientServer.class.getPackage().getName());
  /* ------------------------------------------------------------ */
  /**
   * Constructor.
   */
  ServerThread(final int port, final String SFTPWORKINGDIR, final String BriefcaseName)
  {
    // Only stores the settings; no socket is opened until run is called.
    this.port = port;
    this.SFTPWORKINGDIR = SFTPWORKINGDIR;
    this.BriefcaseName = BriefcaseName;
  }
  
  /* ------------------------------------------------------------ */
  /**
   * to create, manage e listener thread
   */
  @Override
  public void run()
  {
    fLogger.info("Starting Server Thread......");
    try
    {
      // Binds to the address the local host name resolves to rather than to all interfaces; a
      // backlog of 0 asks for the implementation default.
      InetAddress iAddress = InetAddress.getLocalHost();
      String server_IP = iAddress.getHostAddress();
      fLogger.log(Level.INFO, "Server IP address : {0}", server_IP);
      this.serversocket  = new ServerSocket(this.port, 0, iAddress);
      // 300000 ms is five minutes; an idle accept then throws SocketTimeoutException, an
      // IOException, which the loop catches before waiting again.
      serversocket.setSoTimeout(300000);
    }
    catch (IOException ex)
    {
      fLogger.log(Level.SEVERE, "Exception: {0}", ex);
      // Ends run when setup fails, since there is no socket to accept on.
      return;
    }
    while (true)
    {
      Socket clientSocket  = null;
      fLogger.log(Level.INFO, "Waiting for new connection");
      try
      {
        clientSocket = serversocket.accept();
        System.out.println("Accepted");
        if (clientSocket != null)
        {
          fLogger.log(Level.INFO, "New Client Connected");
          // Each client is served on its own HiloSocket, so this loop can return to accept at
          // once.
          HiloSocket hiloSocket = new HiloSocket(clientSocket, SFTPWORKINGDIR, BriefcaseName);
          hiloSocket.start();
        }
      }
      catch (IOException ex)
      {
          // Per-connection failures are logged and the loop continues.
          System.out.println("Exception is " + ex);
          fLogger.log(Level.SEVERE, "Exception: {0}", ex);
      }
    }
  }
}
