/*
 * Starts the service through MultiClientServer.main, which reads configuration.properties from the
 * working directory. The test then checks that the ParentPath folder and its data subfolder exist
 * and that the configured port accepts a TCP connection. HiloSocketTest also uses connect.
 */
package CALVOLIO;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/**
 * Starting the service from the shipped configuration.properties.
 */
class MultiClientServerTest {

   @Test
   void mainCreatesDataFoldersAndAcceptsConnections() throws Exception {
      Properties prop = new Properties();
      try (FileInputStream in = new FileInputStream("configuration.properties")) {
         prop.load(in);
      }
      // main has to return for the checks below to run, and the port may not be bound yet when it
      // does, so the socket is opened through connect.
      MultiClientServer.main(new String[0]);

      assertTrue(new File(prop.getProperty("ParentPath")).isDirectory());
      assertTrue(new File(prop.getProperty("ParentPath"), "data").isDirectory());
      int port = Integer.parseInt(prop.getProperty("port"));
      try (Socket socket = connect(InetAddress.getLocalHost(), port)) {
         assertTrue(socket.isConnected());
      }
   }

   /**
    * Connects, retrying for up to ten seconds while the server thread binds.
    */
   static Socket connect(InetAddress address, int port) throws Exception {
      // Retries every 100 ms on any IOException such as a refused connection, and rethrows the
      // last failure once ten seconds have passed.
      long deadline = System.currentTimeMillis() + 10000;
      while (true) {
         try {
            return new Socket(address, port);
         } catch (IOException ex) {
            if (System.currentTimeMillis() > deadline) {
               throw ex;
            }
            Thread.sleep(100);
         }
      }
   }
}
