package CALVOLIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class reads the configuration and starts the server and data push
 * threads on a Main Executor Service
 */
public class MultiClientServer {

   /**
    * Working directory holding the data files to send.
    */
   private static String SFTPWORKINGDIR;

   /**
    * SFTP Remote Host
    */
   private static String SFTPHOST;
   /**
    * SFTP port number for remote host.
    */
   private static int SFTPPORT;


   /**
    * SFTP User name for logging into remote account.
    */
   private static String SFTPUSER;

   /**
    * SFTP password for accessing remote account.
    */
   private static String SFTPPASS = "SFTP_PASSWORD_PLACEHOLDER"; 

   /**
    * Main directory path for saving data files.
    */
   private static String ParentPath;

   /**
    * Port for Socket Connection.
    */
   private static int port;

   /**
    * Name of Briefcase device.
    */
   private static String BriefcaseName;
   /**
    * if True data will be sent to external PI device.
    */
   private static String PushData;

    /**
    * Application logger.
    */
   private static final Logger fLogger = Logger.getLogger(MultiClientServer.class.getPackage().getName());
   /**
    * Main program reads the properties file, creates the data directories and
    * starts the threads service.
    *
    * @param args Startup program options.
    */
   public static void main(String[] args) {
      Properties prop = new Properties();
      InputStream configurationInput = null;
      
        try {
            configurationInput = new FileInputStream("configuration.properties");
            
            
         // load a properties file
         
            
            prop.load(configurationInput);
            configurationInput.close();
            fLogger.info("Get Properties from file");
            
            SFTPWORKINGDIR = prop.getProperty("SFTPWORKINGDIR");
            fLogger.log(Level.INFO,"SFTPWORKINGDIR {0}",SFTPWORKINGDIR);
            
            SFTPHOST = prop.getProperty("SFTPHOST");
            fLogger.log(Level.INFO,"SFTPHOST {0}",SFTPHOST);
            SFTPPORT = Integer.parseInt(prop.getProperty("SFTPPORT"));
            fLogger.log(Level.INFO,"SFTPPORT {0}",SFTPPORT);
            SFTPUSER = prop.getProperty("SFTPUSER");

            ParentPath = prop.getProperty("ParentPath");
            fLogger.log(Level.INFO,"ParentPath {0}",ParentPath);
            
            port = Integer.parseInt(prop.getProperty("port"));
            
            BriefcaseName = prop.getProperty("BriefcaseName");
            fLogger.log(Level.INFO,"BriefcaseName {0}",BriefcaseName);
            
            PushData = prop.getProperty("PushData");
            fLogger.log(Level.INFO,"PushData to Pi {0}",PushData);
           
            //Generate Parent data directories.
            File maindir = new File(ParentPath);

            if (!maindir.exists()) {
               maindir.mkdir();
            }

            maindir = new File(ParentPath + "//data");

            if (!maindir.exists()) {
               maindir.mkdir();
            }
            
         
            
        } catch (IOException ex) {
          System.out.println(ex);
          return;
        }
        

  
      //Creating Main Threads Service
      ExecutorService application = Executors.newCachedThreadPool();
      fLogger.info("Starting Server Thread for listening to sensors");
      application.execute(new ServerThread(port, SFTPWORKINGDIR, BriefcaseName));
      if (PushData.equals("True")) {
        fLogger.info("Data to be pushed to PI..starting new thread for sending data to PI");
        application.execute(new SendDataPI2(SFTPWORKINGDIR, SFTPHOST, SFTPPORT, SFTPUSER, SFTPPASS));
      }
        
   }

}
