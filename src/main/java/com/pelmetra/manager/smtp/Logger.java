/*
 * Writes timestamped text to log files under the working directory. A constructor opens the main
 * log and stores its writer, stream and date format in static fields, so the static methods and
 * every instance write to whichever file was opened last. A separate Update.log is opened by
 * createUpdateLog, written by updatePrint and closed by closeUpdateStreams, in that order.
 * errorOccured copies log\Discovery.log into one of up to five rotating error logs. Failures while
 * opening files are printed to standard error rather than thrown.
 */
package com.pelmetra.manager.smtp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    /**
     * Static, so each new Logger replaces the writer used by all instances and by writeJava.
     */
    private static PrintWriter out;
    private static PrintStream outStream;
    private static PrintWriter upOut;
    private static PrintStream upOutStream;
    /**
     * Set only by the constructor, so updatePrint and writeJava need a Logger built first or they
     * fail on a null format.
     */
    public static SimpleDateFormat sdf = null;
    private static File update;
    private File discover;
    public static int INFO = 1, WARN = 2, ERROR = 2;

    public Logger(){
        this("log", "Discovery.log");
    }

    public Logger(String fileLocation, String header){
        this(fileLocation, header, false);
    }

    /**
     * The path is user.dir, fileLocation and header joined with backslashes and URL-decoded as
     * UTF-8; with the defaults this is log\Discovery.log. The writer truncates the file unless
     * append is true, while the second stream always appends.
     */
    public Logger(String fileLocation, String header, boolean append){
        sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
        try{
            String logFile = URLDecoder.decode(System.getProperty("user.dir")
                + "\\" + fileLocation + "\\" + header, "UTF-8");
            discover = new File(logFile);
            if(!discover.exists()){
                try{
                    discover.createNewFile();
                }
                catch(IOException e){
                    System.err.println(e);
                }
            }
            try{
                //writing to file
                out = new PrintWriter(new FileWriter(discover, append), true);
                outStream = new PrintStream(new FileOutputStream(discover, true));
            }
            catch(IOException e){
                System.err.println(e);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }

    public synchronized void println(Object x)
    {
        // Each entry is the formatted time, a colon and x's toString, so x must be non-null.
        out.println(sdf.format(new Date()) + ": " + x.toString());
        out.flush();
    }

    public synchronized void print(Object x)
    {
        out.print(sdf.format(new Date()) + ": " + x.toString());
        out.flush();
    }

    public synchronized void print(Object x, int idt)
    {
        // Writes x alone, with no timestamp prefix.
        out.print(x.toString());
        out.flush();
    }

     public synchronized void errorOccured()
    {
        File errorLoc = new File(System.getProperty("user.dir") + "\\log\\error.log");

        try{
            //Locating the next unused error log file
            if(errorLoc.exists()){
                // Steps through error2.log to error5.log; each pass first checks the file chosen
                // on the previous pass and stops at the first one missing. Example: error.log and
                // error2.log exist and error3.log does not, so the loop breaks on its third check
                // and error3.log is chosen.
                for(int i = 2; i < 6; i++){

                    if(!errorLoc.exists())
                    {
                        i = 6;
                        break;
                    }

                    errorLoc = new File(System.getProperty("user.dir") + "\\log\\error" + i + ".log");

                    //If last error.log file is reached, find the oldest error.log and overwrite it
                    if(i == 5 && errorLoc.exists()){
                        File errorLog = new File(System.getProperty("user.dir") + "\\log\\error.log");

                        for (int i1 = 2; i1 < 6; i1++) {
                            File errorLogTemp = new File(System.getProperty("user.dir") + "\\log\\error" + i1 + ".log");
                            for (int i2 = 2; i2 < 6; i2++) {
                                if (errorLog.lastModified() > errorLogTemp.lastModified()) {
                                    errorLog = errorLogTemp;
                                }
                            }
                        }
                        errorLoc = errorLog;
                    }
                }
            }
            //If error.log does not exist, create it
            else{
                errorLoc.createNewFile();
            }
            // The source is fixed to log\Discovery.log whatever file the constructor opened, and
            // the target is written with append off, replacing its previous contents.
            byte[] bytes = Files.readAllBytes(new File(System.getProperty("user.dir") + "\\log\\Discovery.log").toPath());
            String disc = new String(bytes);
            //writing to file
            PrintWriter pw = new PrintWriter(new FileWriter(errorLoc, false), true);
            pw.print(disc);
            pw.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    //Shares the log file's output stream
     public static PrintStream getOutStream()
    {
        return outStream;
    }

    /**
     * Needs a constructed Logger for out and sdf. Writes the time, a line of stars, the message,
     * one line per stack frame naming its method and class, then closing stars.
     */
    public static synchronized void writeJava(StackTraceElement[] elements, String message)
    {
        String stars = "*****************";
        out.print(sdf.format(new Date()) + ":\n" + stars + "\n" + message);

        for(int i=0; i < elements.length; i++)
        {
            StackTraceElement e = elements[i];
            out.print("\n in Method (" + e.getMethodName().toString() + ") of Class: " + e.getClassName() + "\n");
        }

        out.print("\n" + stars + "\n");
        out.flush();
    }

    /**
     * Both the writer and the stream truncate Update.log on each call; call this before
     * getUpdateFilePath, updatePrint or closeUpdateStreams, which read the fields it sets.
     */
    public static synchronized void createUpdateLog(){
        try{
            String logFile = URLDecoder.decode(System.getProperty("user.dir")
                + "\\log\\Update.log", "UTF-8");
            update = new File(logFile);
            if(!update.exists()){
                try{
                    update.createNewFile();
                }
                catch(IOException e){
                    System.err.println(e);
                }
            }
            try{
                upOut = new PrintWriter(new FileWriter(update, false), true);
                upOutStream = new PrintStream(new FileOutputStream(update));
            }
            catch(IOException e){
                System.err.println(e);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }

    public static String getUpdateFilePath() throws IOException{
        return update.getAbsolutePath();
    }

    public static void closeUpdateStreams(){
        upOut.close();
        upOutStream.close();
    }

    public static synchronized void updatePrint(Object tag, Object x)
    {
        // Entries read as time, tag and x, separated by colons.
        upOut.println(sdf.format(new Date()) + ": " + tag.toString() + ": " + x.toString());
        upOut.flush();
    }
}
