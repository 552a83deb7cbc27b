/*
 * Runs a firmware update of one networked device on its own thread. run copies web interface files
 * ("cobs") and ROM images from UploadFirmware's shared maps to the device over TFTP, picks a
 * sequence by dVersion, and retries each transfer once. Progress, status message, error text,
 * result code and the complete and finished flags are kept in fields that other threads read
 * through the getters while run works. Callers start the thread and poll until getFinished is
 * true, then call setActive(false), because run spins after its work until active is cleared. The
 * static numProcessed counter and UploadFirmware.verified are shared by all instances: the first
 * initBegin thread that finds verified at 0 resets the counter, then sets verified to 1.
 */
package com.pelmetra.manager.discovery;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Tftp;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipFile;

/**
 * Each instance serves one device for one run. The constructor copies the device fields it needs,
 * and run reads only those copies and UploadFirmware's static state.
 */
public class UploadThread extends Thread {

    /**
     * Takes what run needs from device and resolves its IP and NIC strings to addresses. A failed
     * lookup is only logged; that address stays null and construction goes on. run only logs
     * filetype, dVersion picks the upload sequence, numCobs is the count each upload_cobs pass
     * must reach, and initBegin marks a thread that may reset the batch counter. Progress starts
     * at 0.0 and every flag at false, so pollers see a fresh state before start is called.
     */
    public UploadThread(Device device, ZipFile zip, int filetype, int dVersion, int numCobs, boolean initBegin) {
        dmeth = device.getDiscMeth();
        try {
            // getByName takes a host name or a literal address. If it throws, ip stays null and is
            // passed to Tftp.tftp that way in every transfer.
            ip = InetAddress.getByName(device.getIp());
        } catch (UnknownHostException e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        try {
            // Same handling as the IP lookup: if it fails, nic stays null and only the stack trace
            // is logged.
            nic = InetAddress.getByName(device.getNic());
        } catch (UnknownHostException e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        type = device.getType();
        name = device.getName();
        mac = device.getMacAddress();
        this.zip = zip;
        this.filetype = filetype;
        this.dVersion = dVersion;
        this.numCobs = numCobs;
        // Progress is a fraction meant to end at 1.0. Each path in run that reports an outcome
        // ends with setProgComplete.
        progress = 0.0D;
        this.initBegin = initBegin;
        Tracer.traceLog("UT", "Initializing data for upload thread.", Logger.INFO);
        message = "Initializing data for upload process.";
        // run sets this true as it starts. The hold loop at the end of run waits for an owner to
        // set it false again.
        active = false;
        finished = false;
        complete = false;
    }

    /**
     * True from the start of run until an owner calls setActive(false). While it stays true, the
     * thread keeps spinning after its work is finished.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Passing false releases the wait loop at the end of run and lets the thread end. A true set
     * before start changes nothing, because run sets it true itself.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True only after a path reports full success. run sets the field directly, so failed paths,
     * unmatched dVersion values and caught exceptions leave it false unless it was already true.
     */
    public boolean getComplete() {
        return complete;
    }

    /**
     * Public setter for complete. run itself assigns the field directly and never calls this.
     */
    public void setComplete() {
        complete = true;
    }

    /**
     * Set once run has finished its update work, just before the hold loop. Pollers should read
     * progress, code and message only after this turns true.
     */
    public boolean getFinished() {
        return finished;
    }

    public void setFinished() {
        finished = true;
    }

    /**
     * 0 during the update and after success, 321 when the overall update failed, and 322 when
     * upload_cobs saw one web file fail twice. A later setCode in run replaces 322, either with 0
     * after a successful retry pass or with 321.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDevName() {
        return name;
    }

    /**
     * Upper-cases the address on every call; the stored value keeps the case the device reported.
     */
    public String getMac() {
        return mac.toUpperCase();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Appends s to the error text. The escaped line break "&lt;br&gt;" goes between entries only
     * when text is already there, so the first entry has no leading separator. Example: starting
     * from an empty errMsg, errUpdate("A") then errUpdate("B") leaves "A&lt;br&gt;B". run sets
     * errMsg to an empty string before any call from upload_cobs.
     */
    public void errUpdate(String s) {
        if (errMsg != null && errMsg.compareTo("") != 0) {
            errMsg += "&lt;br&gt;" + s;
        } else {
            errMsg += s;
        }
    }

    /**
     * Holds one entry per web file that failed on both tries in this run; empty when none failed.
     */
    public String getErrMessage() {
        return errMsg;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The address every TFTP transfer in this class goes to; null if the constructor's lookup
     * failed.
     */
    public InetAddress getUpdatingIP() {
        return ip;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Adds the current step size. The total can go past 1.0 before setProgComplete caps it, for
     * example in the dVersion 2 path or after two full cob passes.
     */
    public void updateProgress() {
        progress += progInc;
    }

    /**
     * run replaces the step several times, so that the steps left on the chosen path share what
     * remains up to 1.0.
     */
    private void setProgIncrement(double progInc) {
        this.progInc = progInc;
    }

    /**
     * Sets 1.0 outright instead of adding to it, so any overshoot or shortfall from earlier steps
     * is dropped.
     */
    private void setProgComplete() {
        progress = 1.0D;
    }

    /**
     * Sends each web file in UploadFirmware.getCobs to the device over TFTP, one remote target per
     * map key, and retries a failed send once after two seconds. Each map entry advances progress
     * by one step whatever its outcome, and each file on disk is deleted after its attempt.
     * Returns true only if the number of entries counted as done equals numCobs; a send that
     * succeeds on either try counts, and so does a null file. Example: numCobs 3 with three files,
     * one failing twice, gives count 2, returns false and leaves code 322.
     */
    private boolean upload_cobs() {
        boolean success = false;
        int count = 0;
        // Raw map read afresh on each call. Keys are cast to Integer and values to File, so any
        // other type throws ClassCastException, which run's catch reports as code 321.
        HashMap cobs = UploadFirmware.getCobs();
        setMessage("Updating Web Interface");
        // HashMap iteration order is not defined, so sections may be sent in any order.
        for (Iterator iterator = cobs.keySet().iterator(); iterator.hasNext();) {
            Integer integer = (Integer) iterator.next();
            File file = null;
            // Default target for keys outside 0 to 9, so such a key is also sent to WEB1.
            String s = "WEB1";
            // Key n from 0 to 9 gives the remote name "WEBn".
            switch (integer.intValue()) {
                default:
                    break;
                case 0:
                    s = "WEB0";
                    break;
                case 1:
                    s = "WEB1";
                    break;
                case 2:
                    s = "WEB2";
                    break;
                case 3:
                    s = "WEB3";
                    break;
                case 4:
                    s = "WEB4";
                    break;
                case 5:
                    s = "WEB5";
                    break;
                case 6:
                    s = "WEB6";
                    break;
                case 7:
                    s = "WEB7";
                    break;
                case 8:
                    s = "WEB8";
                    break;
                case 9:
                    s = "WEB9";
                    break;
            }
            // A key whose value is null is only logged and counted as done, with no transfer.
            file = (File) cobs.get(integer);
            if (file != null) {
                Logger.updatePrint(Thread.currentThread().getName(), "Updating Web Interface Section " + integer);
                Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "Uploading " + file.getPath() + " to " + s + "...", Logger.INFO);
                // Only the first character of the file name goes into the status message;
                // substring(0, 1) throws on an empty name.
                setMessage("Updating Web File " + file.getName().substring(0, 1));
                // The boolean result is taken as the transfer outcome. The "-s" and "-b" flags are
                // passed unchanged in every transfer in this class.
                if (Tftp.tftp(ip, file.getPath(), s, "-s", "-b")) {
                    count++;
                    updateProgress();
                    Logger.updatePrint(Thread.currentThread().getName(), "Updating Web Interface Section " + integer + " SUCCESS");
                    Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "Upload to " + s + " complete", Logger.INFO);
                } else {
                    Logger.updatePrint(Thread.currentThread().getName(), "Updating Web Interface Section " + integer + " FAILED. Trying Again.");
                    Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "Upload to " + s + " failed, trying again!", Logger.INFO);
                    // Waits two seconds before the single retry. An interrupt here is only logged,
                    // and the retry goes ahead at once.
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        Logger.writeJava(e.getStackTrace(), e.toString());
                    }
                    if (Tftp.tftp(ip, file.getPath(), s, "-s", "-b")) {
                        count++;
                        Logger.updatePrint(Thread.currentThread().getName(), "Updating Web Interface Section " + integer + " Attempt 2 SUCCESS");
                        Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "Upload to " + s + " complete", Logger.INFO);
                    } else {
                        Logger.updatePrint(Thread.currentThread().getName(), "Updating Web Interface Section " + integer + " Attempt 2 FAILED");
                        Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "Upload to " + s + " failed again!", Logger.INFO);
                        // A second failure adds the target to errMsg and sets code 322, but the
                        // loop goes on with the remaining files.
                        errUpdate("Upload to " + s + " failed.");
                        setMessage("Failure to upload data to web server interface.");
                        setCode(322);
                    }
                    // Runs after both retry outcomes, so a section that failed still moves
                    // progress one step.
                    updateProgress();
                }
                // The local file is removed after the attempt, whether or not it was sent.
                Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "Deleting " + file.getPath(), Logger.INFO);
                file.delete();
                file = null;
                Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "Deletion is complete", Logger.INFO);
            } else {
                // A missing file counts as done, so it does not by itself fail the count check
                // below.
                Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "cob wasn't extracted properly", Logger.INFO);
                count++;
                updateProgress();
            }
        }

        // Needs an exact match: more done entries than numCobs fails just as fewer does.
        if (count == numCobs) {
            Tracer.traceLog("UPCBS/" + Thread.currentThread().getName(), "cob comparison completed successfully.", Logger.INFO);
            success = true;
        }
        return success;
    }

    /**
     * Runs the sequence chosen by dVersion. 1 sends cobs, then the X5 image, and if X5 fails falls
     * back to X2, then X5 again, then cobs again. 2 sends X2, then X5, then cobs. 3 and 4 send
     * cobs, then an image to FX or FY. 0 sends cobs, then the key-1 image to X2. Each path sets
     * message, code and progress 1.0 when it reports an outcome, and any exception is caught and
     * reported as code 321. Afterwards the thread counts itself in numProcessed, sets finished and
     * spins until setActive(false).
     */
    public void run() {
        // Set first, so the owner sees the thread as busy from the moment it starts.
        active = true;
        File file;
        HashMap roms;
        try {
            // The error text starts empty for this run, so errUpdate adds no separator before its
            // first entry.
            errMsg = new String();
            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Starting upload process.", Logger.INFO);
            file = null;
            // Map of extracted ROM files. Key 0 goes to X5, FX or FY and key 1 goes to X2,
            // depending on dVersion.
            roms = UploadFirmware.getRoms();
            // The shared counter is reset only by an initBegin thread that finds
            // UploadFirmware.verified at 0. verified is set to 1 just after, so later threads in
            // the batch skip the reset even with initBegin.
            if (initBegin && UploadFirmware.verified == 0) {
                complete = false;
                numProcessed = 0;
            }
            // The first step splits progress into numCobs + 1 parts, one per web file plus one for
            // the firmware image. The integer division happens before the cast: numCobs 3 gives
            // 100 / 4 = 25 and a step of 0.25, while numCobs 6 gives 100 / 7 = 14 and 0.14, so the
            // steps can add up to less than 1.0. A numCobs of -1 divides by zero and ends in the
            // catch.
            setProgIncrement(((double) (100 / (numCobs + 1)) / 100D));
            UploadFirmware.verified = 1;
            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Start of upload process on " + ip, Logger.INFO);
            // dVersion 0 takes the last else. Values 1 to 4 each have a branch, and any other
            // non-zero value matches none, so the thread ends with message "Checking Firmware
            // Version.", code 0, progress unchanged and complete false.
            if (dVersion != 0) {
                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Checking firmware version of device.", Logger.INFO);
                setMessage("Checking Firmware Version.");
                // Clears any earlier code, so pollers read 0 while the update runs.
                setCode(0);
                Tracer.traceLog(Thread.currentThread().getName(), "Before entering checkFWVersion()", Logger.INFO);
                Tracer.traceLog(Thread.currentThread().getName(), "After exiting checkFWVersion()", Logger.INFO);
                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware type of update file = " + filetype, Logger.INFO);
                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware type of firmware = " + type, Logger.INFO);
                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Type Of Device: " + type);
                // Only an initBegin thread prints the file type to the update log; every thread
                // prints the device type.
                if (initBegin) {
                    Logger.updatePrint(Thread.currentThread().getName(), "Firmware Type Of Update File: " + filetype);
                }
                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Device type was found to be the same as the type of the file uploading!!", Logger.INFO);
                // Cobs go first, with the whole set retried once. The X5 image is sent only after
                // the web files report success.
                if (dVersion == 1) {
                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Device found to have previously had X5.rom", Logger.INFO);
                    boolean cobsUploaded = false;
                    cobsUploaded = upload_cobs();
                    // The second pass sends every entry again, so progress can rise by two sets of
                    // steps before setProgComplete. Example: with numCobs 3 and a step of 0.25,
                    // one pass reaches 0.75 and two reach 1.5.
                    if (!cobsUploaded) {
                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ". Trying Again.");
                        cobsUploaded = upload_cobs();
                    }
                    if (cobsUploaded) {
                        Logger.updatePrint(Thread.currentThread().getName(), "Web Interface Successfully Updated At " + ip + ".");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Successfully.", Logger.INFO);
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "about to check for x5.rom", Logger.INFO);
                        // Checks the map taken at the start of run, then reads key 0 again through
                        // a fresh getRoms call, so both lookups must find the file.
                        if ((File) roms.get(Integer.valueOf(0)) != null) {
                            setMessage("Updating Firmware On " + ip);
                            setCode(0);
                            file = (File) UploadFirmware.getRoms().get(Integer.valueOf(0));
                            if (file != null) {
                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip);
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + file.getPath() + " to X5...", Logger.INFO);
                                // One try and one immediate retry, with no pause between them,
                                // unlike the two-second wait in upload_cobs.
                                boolean sent = Tftp.tftp(ip, file.getPath(), "X5", "-s", "-b");
                                if (!sent) {
                                    Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip + " FAILED. Trying Again.");
                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Upload of X5 failed. retrying...", Logger.INFO);
                                    sent = Tftp.tftp(ip, file.getPath(), "X5", "-s", "-b");
                                }
                                if (sent) {
                                    Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip + " SUCCESS");
                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading of " + file.getName() + " to " + ip + " successful.", Logger.INFO);
                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.", Logger.INFO);
                                    Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.");
                                    // cobsUploaded is always true here, because this code sits
                                    // inside the branch that requires it.
                                    if (cobsUploaded) {
                                        complete = true;
                                    }
                                    // This step has no visible effect, because setProgComplete
                                    // overwrites the value with 1.0 just after.
                                    updateProgress();
                                    setMessage("Firmware Update On Device Complete.");
                                    setCode(0);
                                    setProgComplete();
                                } else {
                                    Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED. Attempting Load Of Intermediary Firmware File.");
                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading of " + file.getName() + " to " + ip + " failed, loading intermediary rom.", Logger.INFO);
                                    // Rescales the step so the share still left is split into
                                    // numCobs + 2 equal steps for the fallback. Example: numCobs 3
                                    // and progress 0.75 give (100 - 75) / 5 / 100 = 0.05.
                                    setProgIncrement((100D - progress * 100D) / (double) (numCobs + 2) / 100D);
                                    // Key 1 holds the intermediate image, which is sent to remote
                                    // name X2 before X5 is tried again.
                                    File intermediate = (File) roms.get(Integer.valueOf(1));
                                    if (intermediate != null) {
                                        Logger.updatePrint(Thread.currentThread().getName(), "Updating Intermediary Firmawre File To " + ip);
                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + intermediate.getName() + " to " + ip, Logger.INFO);
                                        boolean intermediateSent = Tftp.tftp(ip, intermediate.getPath(), "X2", "-s", "-b");
                                        if (!intermediateSent) {
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Upload of xpt03upg failed. retrying...", Logger.INFO);
                                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Intermediary Firmawre File To " + ip + " FAILED. Trying Again.");
                                            intermediateSent = Tftp.tftp(ip, intermediate.getPath(), "X2", "-s", "-b");
                                        }
                                        if (intermediateSent) {
                                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Intermediary Firmawre File To " + ip + " SUCCESS");
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading of " + intermediate.getName() + " to " + ip + " successful, loading X5.rom", Logger.INFO);
                                            // After X2 is accepted, waits 30 seconds as ten
                                            // three-second sleeps before resending X5. An
                                            // interrupt here throws into the outer catch and ends
                                            // the update as failed.
                                            int n = 0;
                                            for (; n < 10; n++) {
                                                Thread.sleep(3000L);
                                            }

                                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip);
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + file.getName() + " to " + ip, Logger.INFO);
                                            boolean resent = Tftp.tftp(ip, file.getPath(), "X5", "-s", "-b");
                                            if (!resent) {
                                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Upload of X5 failed. retrying...", Logger.INFO);
                                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip + " FAILED. Trying Again.");
                                                resent = Tftp.tftp(ip, file.getPath(), "X5", "-s", "-b");
                                            }
                                            if (resent) {
                                                updateProgress();
                                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip + " SUCCESS");
                                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading of " + file.getName() + " to " + ip + " successful.", Logger.INFO);
                                                // Waits another 20 seconds (six three-second sleeps
                                                // and one two-second sleep) before reloading the web
                                                // files.
                                                int m = 0;
                                                for (; m < 6; m++) {
                                                    Thread.sleep(3000L);
                                                }

                                                Thread.sleep(2000L);
                                                // Full cob pass after the X5 resend; complete is set
                                                // only if this returns true.
                                                if (upload_cobs()) {
                                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Update completed.", Logger.INFO);
                                                    Logger.updatePrint(Thread.currentThread().getName(), "Reloading Of Web Interface Successfully Updated At " + ip);
                                                    Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.");
                                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.", Logger.INFO);
                                                    complete = true;
                                                    updateProgress();
                                                    setMessage("Firmware Update On Device Complete.");
                                                    setCode(0);
                                                    setProgComplete();
                                                } else {
                                                    // For the retry pass, the remaining share is split
                                                    // over numCobs steps only. Example: progress 0.9 and
                                                    // numCobs 3 give (100 - 90) / 3 / 100, about 0.033
                                                    // per file.
                                                    setProgIncrement((100D - progress * 100D) / (double) numCobs / 100D);
                                                    Logger.updatePrint(Thread.currentThread().getName(), "Reloading Of Web Interface FAILED. Trying Again.");
                                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading Cobs To Device " + ip + " Failed, Trying Again.", Logger.INFO);
                                                    // Three-second pause before the single retry of the
                                                    // whole set.
                                                    Thread.sleep(3000L);
                                                    if (upload_cobs()) {
                                                        Logger.updatePrint(Thread.currentThread().getName(), "Second Attempt At Reloading Of Web Interface Successfully Updated At " + ip);
                                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Successfully.", Logger.INFO);
                                                        Thread.sleep(1000L);
                                                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.");
                                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.", Logger.INFO);
                                                        complete = true;
                                                        updateProgress();
                                                        setMessage("Firmware Update On Device Complete.");
                                                        setCode(0);
                                                        setProgComplete();
                                                    } else {
                                                        Logger.updatePrint(Thread.currentThread().getName(), "Second Attempt At Reloading Of Web Interface FAILED At " + ip);
                                                        Thread.sleep(1000L);
                                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Update failed due to cob.", Logger.INFO);
                                                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Failed.");
                                                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                                        setMessage("Firmware Update On Device Failed.");
                                                        setCode(321);
                                                        setProgComplete();
                                                    }
                                                }
                                            } else {
                                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip + " FAILED");
                                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading of " + file.getName() + " to " + ip + " failed.", Logger.ERROR);
                                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                                setMessage("Firmware Update On Device Failed.");
                                                setCode(321);
                                                setProgComplete();
                                            }
                                            // Deletes the key-0 image once the X5 resend sequence
                                            // ends, whatever its outcome.
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deleting " + file.getPath(), Logger.INFO);
                                            file.delete();
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deletion is complete.", Logger.INFO);
                                        } else {
                                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Intermediary Firmawre File To " + ip + " FAILED");
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading of " + intermediate.getName() + " to " + ip + " failed.", Logger.ERROR);
                                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                            setMessage("Firmware Update On Device Failed.");
                                            setCode(321);
                                            setProgComplete();
                                        }
                                        // The intermediate image is deleted whether or not X2
                                        // accepted it.
                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deleting " + intermediate.getPath(), Logger.INFO);
                                        intermediate.delete();
                                        intermediate = null;
                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deletion is complete.", Logger.INFO);
                                    } else {
                                        // Without a key-1 image the fallback cannot run. The
                                        // update is reported as failed, and the key-0 image is
                                        // still deleted after this block.
                                        Logger.updatePrint(Thread.currentThread().getName(), "Unable To Find Intermediary Firmware File.");
                                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Intermediary rom file not found.", Logger.ERROR);
                                        setMessage("Firmware Update On Device Failed.");
                                        setCode(321);
                                        setProgComplete();
                                    }
                                }
                                // Reached after the direct X5 success and after every fallback
                                // outcome, so the key-0 image is removed in each case.
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deleting " + file.getPath(), Logger.INFO);
                                file.delete();
                                file = null;
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deletion is complete.", Logger.INFO);
                            } else {
                                // Reached when the key-0 lookup in the map taken at the start
                                // finds a file but the fresh getRoms lookup does not.
                                Logger.updatePrint(Thread.currentThread().getName(), "Unable To Find Firmware File.");
                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Error extracting X5.rom.", Logger.ERROR);
                                setMessage("Firmware Update On Device Failed.");
                                setCode(321);
                                setProgComplete();
                            }
                        } else {
                            // There is no key-0 image in the map: the web files were sent, but no
                            // firmware transfer is attempted.
                            Logger.updatePrint(Thread.currentThread().getName(), "Unable To Find Firmware File.");
                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "X5.rom was not found.", Logger.INFO);
                            setMessage("Firmware Update On Device Failed.");
                            setCode(321);
                            setProgComplete();
                        }
                    } else {
                        // Both cob passes failed. No ROM is sent, and no ROM file is deleted on
                        // this path.
                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ".");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Failed.", Logger.INFO);
                        Logger.updatePrint(Thread.currentThread().getName(), "Unable To Find Firmware File.");
                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                        setMessage("Firmware Update On Device Failed.");
                        setCode(321);
                        setProgComplete();
                    }
                } else if (dVersion == 2) {
                    // Progress is still 0.0 here, so the step is 1 / (numCobs + 2). With numCobs 3
                    // it is 0.2, giving 0.2 after X2, 0.4 after X5 and 1.0 after three web files,
                    // before the last step and setProgComplete.
                    setProgIncrement((100D - progress * 100D) / (double) (numCobs + 2) / 100D);
                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Device NOT found to have previously had X5.rom", Logger.INFO);
                    setMessage("Updating Firmware On Device");
                    setCode(0);
                    file = (File) roms.get(Integer.valueOf(1));
                    if (file != null) {
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + file.getPath() + " to X2...", Logger.INFO);
                        Logger.updatePrint(Thread.currentThread().getName(), "Updating Intermediary Firmawre File To " + ip);
                        boolean intermediateSent = Tftp.tftp(ip, file.getPath(), "X2", "-s", "-b");
                        if (!intermediateSent) {
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Upload of xpt03upg failed. retrying...", Logger.INFO);
                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Intermediary Firmawre File To " + ip + " FAILED. Trying Again.");
                            intermediateSent = Tftp.tftp(ip, file.getPath(), "X2", "-s", "-b");
                        }
                        if (intermediateSent) {
                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Intermediary Firmawre File To " + ip + " SUCCESS");
                            // Counts the X2 transfer as one of the numCobs + 2 steps set above.
                            updateProgress();
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading of " + file.getPath() + " to X2 complete.", Logger.INFO);
                            // Waits 30 seconds after X2 is accepted, in ten three-second sleeps,
                            // before X5 is sent.
                            int n = 0;
                            for (; n < 10; n++) {
                                Thread.sleep(3000L);
                            }

                            // Key 0 is looked up only after X2 succeeds. If it is missing, X2 was
                            // sent but X5 never is.
                            File firmware = (File) roms.get(Integer.valueOf(0));
                            if (firmware != null) {
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + firmware.getPath() + " to X5...", Logger.INFO);
                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip);
                                boolean sent = Tftp.tftp(ip, firmware.getPath(), "X5", "-s", "-b");
                                if (!sent) {
                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Upload of X5 failed. retrying...", Logger.INFO);
                                    Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip + " FAILED. Trying Again.");
                                    sent = Tftp.tftp(ip, firmware.getPath(), "X5", "-s", "-b");
                                }
                                if (sent) {
                                    Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip + " SUCCESS");
                                    updateProgress();
                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + firmware.getPath() + " to X5 is complete.", Logger.INFO);
                                    // Another 20-second wait (six three-second sleeps and one
                                    // two-second sleep) before the web files are reloaded.
                                    int m = 0;
                                    for (; m < 6; m++) {
                                        Thread.sleep(3000L);
                                    }

                                    Thread.sleep(2000L);
                                    if (upload_cobs()) {
                                        Logger.updatePrint(Thread.currentThread().getName(), "Web Interface Successfully Updated At " + ip + ".");
                                        Thread.sleep(1000L);
                                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.");
                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Successfully.", Logger.INFO);
                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.", Logger.INFO);
                                        complete = true;
                                        updateProgress();
                                        setMessage("Firmware Update On Device Complete.");
                                        setCode(0);
                                        setProgComplete();
                                    } else {
                                        // The retry pass splits the share still left over numCobs
                                        // steps, as in the dVersion 1 fallback.
                                        setProgIncrement((100D - progress * 100D) / (double) numCobs / 100D);
                                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ". Trying Again");
                                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Failed, Trying Again.", Logger.INFO);
                                        Thread.sleep(3000L);
                                        if (upload_cobs()) {
                                            Logger.updatePrint(Thread.currentThread().getName(), "Web Interface Successfully Updated At " + ip + ".");
                                            Thread.sleep(1000L);
                                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.");
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Successfully.", Logger.INFO);
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.", Logger.INFO);
                                            complete = true;
                                            updateProgress();
                                            setMessage("Firmware Update On Device Complete.");
                                            setCode(0);
                                            setProgComplete();
                                        } else {
                                            Logger.updatePrint(Thread.currentThread().getName(), "Reloading Of Web Interface FAILED.");
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Update failed due to cob.", Logger.INFO);
                                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED.");
                                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Failed.", Logger.INFO);
                                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                            setMessage("Firmware Update On Device Failed.");
                                            setCode(321);
                                            setProgComplete();
                                        }
                                    }
                                } else {
                                    // Both X5 tries failed; the key-0 and key-1 images are still
                                    // deleted below.
                                    Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED.");
                                    Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "***Error sending file " + firmware.getPath() + " to X5.", Logger.ERROR);
                                    setMessage("Firmware Update On Device Failed.");
                                    setCode(321);
                                    setProgComplete();
                                }
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deleting " + firmware.getPath(), Logger.INFO);
                                firmware.delete();
                                firmware = null;
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deletion is complete.", Logger.INFO);
                            } else {
                                Logger.updatePrint(Thread.currentThread().getName(), "Unable To Find Firmware File.");
                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "X5.rom was not found.", Logger.ERROR);
                                setMessage("Firmware Update On Device Failed.");
                                setCode(321);
                                setProgComplete();
                            }
                        } else {
                            // Both X2 tries failed. Key 0 is never read on this path, so its image
                            // is not deleted here.
                            Logger.updatePrint(Thread.currentThread().getName(), "Second Attempt At Reloading Intermediary Firmware File At " + ip + " FAILED.");
                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                            Tracer.traceLog("UT/" + Thread.currentThread().getName() + " within " + "UploadThread()", "***Error sending file " + file.getPath() + " to X2", Logger.ERROR);
                            setMessage("Firmware Update On Device Failed.");
                            setCode(321);
                            setProgComplete();
                        }
                        // The key-1 image is removed after both X2 outcomes.
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deleting " + file.getPath(), Logger.INFO);
                        file.delete();
                        file = null;
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deletion is complete.", Logger.INFO);
                    } else {
                        Logger.updatePrint(Thread.currentThread().getName(), "Unable To Find Intermediary Firmware File.");
                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "xpt03upg.rom was not found.", Logger.ERROR);
                        setMessage("Firmware Update On Device Failed.");
                        setCode(321);
                        setProgComplete();
                    }
                } else if (dVersion == 3) {
                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Device found to have FX.rom", Logger.INFO);
                    setMessage("Updating Firmware On Device");
                    setCode(0);
                    boolean cobsUploaded = false;
                    cobsUploaded = upload_cobs();
                    if (!cobsUploaded) {
                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ". Trying Again.");
                        cobsUploaded = upload_cobs();
                    }
                    if (cobsUploaded) {
                        Logger.updatePrint(Thread.currentThread().getName(), "Web Interface Successfully Updated At " + ip + ".");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Successfully.", Logger.INFO);
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Abount to check for FX.rom", Logger.INFO);
                        file = (File) roms.get(Integer.valueOf(0));
                        if (file != null) {
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + file.getPath() + " to FX...", Logger.INFO);
                            boolean sent = Tftp.tftp(ip, file.getPath(), "FX", "-s", "-b");
                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip);
                            if (!sent) {
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Upload of FX failed. retrying...", Logger.INFO);
                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip + " FAILED. Trying Again.");
                                sent = Tftp.tftp(ip, file.getPath(), "FX", "-s", "-b");
                            }
                            if (sent) {
                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip + " SUCCESS");
                                Thread.sleep(1000L);
                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.");
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.", Logger.INFO);
                                if (cobsUploaded) {
                                    complete = true;
                                }
                                // Adds one step and a fixed 0.04, but setProgComplete then
                                // replaces the total with 1.0.
                                updateProgress();
                                progress += 0.040000000000000001D;
                                setProgComplete();
                                setMessage("Firmware Update On Device Complete.");
                                setCode(0);
                            } else {
                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip + " FAILED.");
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "***Error sending file " + file.getPath() + " to FX.", Logger.ERROR);
                                Thread.sleep(1000L);
                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED.");
                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                setMessage("Firmware Update On Device Failed.");
                                setCode(321);
                                setProgComplete();
                            }
                        } else {
                            Logger.updatePrint(Thread.currentThread().getName(), "Unable To Find Firmware File.");
                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "FX.rom was not found.", Logger.ERROR);
                            setMessage("Firmware Update On Device Failed.");
                            setCode(321);
                            setProgComplete();
                        }
                        // Deletion follows both the sent and the failed FX transfer.
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deleting " + file.getPath(), Logger.INFO);
                        file.delete();
                        file = null;
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deletion is complete.", Logger.INFO);
                    } else {
                        // Both cob passes failed, so no FX transfer is tried and the key-0 image
                        // is not deleted.
                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ".");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Update failed due to cob.", Logger.INFO);
                        Thread.sleep(1000L);
                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED.");
                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                        setMessage("Firmware Update On Device Failed.");
                        setCode(321);
                        setProgComplete();
                    }
                } else if (dVersion == 4) {
                    Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Device found to have FY.rom", Logger.INFO);
                    setMessage("Updating Firmware On Device");
                    setCode(0);
                    boolean cobsUploaded = false;
                    cobsUploaded = upload_cobs();
                    if (!cobsUploaded) {
                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ". Trying Again.");
                        cobsUploaded = upload_cobs();
                    }
                    if (cobsUploaded) {
                        Logger.updatePrint(Thread.currentThread().getName(), "Web Interface Successfully Updated At " + ip + ".");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Successfully.", Logger.INFO);
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Abount to check for FY.rom", Logger.INFO);
                        file = (File) roms.get(Integer.valueOf(0));
                        if (file != null) {
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + file.getPath() + " to FX...", Logger.INFO);
                            boolean sent = Tftp.tftp(ip, file.getPath(), "FY", "-s", "-b");
                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip);
                            if (!sent) {
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Upload of FY failed. retrying...", Logger.INFO);
                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip + " FAILED. Trying Again.");
                                sent = Tftp.tftp(ip, file.getPath(), "FY", "-s", "-b");
                            }
                            if (sent) {
                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip + " SUCCESS");
                                Thread.sleep(1000L);
                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.");
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete.", Logger.INFO);
                                if (cobsUploaded) {
                                    complete = true;
                                }
                                updateProgress();
                                // As in dVersion 3, the added step and the fixed 0.04 are
                                // overwritten by setProgComplete.
                                progress += 0.040000000000000001D;
                                setProgComplete();
                                setMessage("Firmware Update On Device Complete.");
                                setCode(0);
                            } else {
                                Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmawre File To " + ip + " FAILED.");
                                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "***Error sending file " + file.getPath() + " to FY.", Logger.ERROR);
                                Thread.sleep(1000L);
                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED.");
                                Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                                setMessage("Firmware Update On Device Failed.");
                                setCode(321);
                                setProgComplete();
                            }
                        } else {
                            Logger.updatePrint(Thread.currentThread().getName(), "Unable To Find Firmware File.");
                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "FY.rom was not found.", Logger.ERROR);
                            setMessage("Firmware Update On Device Failed.");
                            setCode(321);
                            setProgComplete();
                        }
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deleting " + file.getPath(), Logger.INFO);
                        file.delete();
                        file = null;
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deletion is complete.", Logger.INFO);
                    } else {
                        // Both cob passes failed, so no FY transfer is tried and no ROM file is
                        // deleted.
                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ".");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Update failed due to cob.", Logger.INFO);
                        Thread.sleep(1000L);
                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED.");
                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                        setMessage("Firmware Update On Device Failed.");
                        setCode(321);
                        setProgComplete();
                    }
                }
            } else {
                // dVersion 0 sends cobs, then the key-1 image to X2 as the final firmware. If key
                // 1 is missing, nothing is sent and message, code and progress keep their starting
                // values: "Initializing data for upload process.", 0 and 0.0.
                boolean cobsUploaded = false;
                Tracer.traceLog("UT/" + Thread.currentThread().getName(), "About to check for xptex.rom", Logger.INFO);
                file = (File) roms.get(Integer.valueOf(1));
                if (file != null) {
                    setMessage("Updating Firmware on Device");
                    setCode(0);
                    cobsUploaded = upload_cobs();
                    if (!cobsUploaded) {
                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ". Trying Again.");
                        cobsUploaded = upload_cobs();
                    }
                    if (cobsUploaded) {
                        Logger.updatePrint(Thread.currentThread().getName(), "Web Interface Successfully Updated  At " + ip + ".");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Successfully.", Logger.INFO);
                        Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip);
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading " + file.getPath() + " to X2...", Logger.INFO);
                        boolean sent = Tftp.tftp(ip, file.getPath(), "X2", "-s", "-b");
                        if (!sent) {
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Upload of X2 failed. retrying...", Logger.INFO);
                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Firmware To " + ip + " FAILED. Trying Again.");
                            sent = Tftp.tftp(ip, file.getPath(), "X2", "-s", "-b");
                        }
                        if (sent) {
                            Logger.updatePrint(Thread.currentThread().getName(), "Updating Intermediary Firmware To " + ip + " SUCCESS");
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Uploading of " + file.getPath() + " to X2 is complete.", Logger.INFO);
                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Complete");
                            // Always true here, because this code sits inside the cobsUploaded
                            // branch.
                            if (cobsUploaded) {
                                complete = true;
                            }
                            setMessage("Firmware Update On Device Complete.");
                            setCode(0);
                            // One step is added, then setProgComplete overwrites the total with
                            // 1.0.
                            updateProgress();
                            setProgComplete();
                        } else {
                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED");
                            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "***Error sending file " + file.getPath() + " to X2.", Logger.ERROR);
                            Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                            setMessage("Failed firmware update process.");
                            setCode(321);
                            setProgComplete();
                        }
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deleting " + file.getPath(), Logger.INFO);
                        file.delete();
                        file = null;
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Deletion is complete.", Logger.INFO);
                    } else {
                        // Both cob passes failed. The key-1 image is neither sent nor deleted.
                        Logger.updatePrint(Thread.currentThread().getName(), "Failed To Update Web Interface At " + ip + ".");
                        Tracer.traceLog("UT/" + Thread.currentThread().getName(), "Cobs Uploaded To Device " + ip + " Failed.", Logger.INFO);
                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " FAILED");
                        Logger.updatePrint(Thread.currentThread().getName(), "Firmware Update On Device " + ip + " Incomplete.");
                        setMessage("Firmware Update On Device Failed.");
                        setCode(321);
                        setProgComplete();
                    }
                }
            }
        } catch (Exception exception) {
            Tracer.traceLog("UT/" + Thread.currentThread().getName(), "***Error: Error Updating Firmware.", Logger.ERROR);
            Logger.writeJava(exception.getStackTrace(), exception.toString());
            Logger.updatePrint(Thread.currentThread().getName(), "***Error: Error Updating Firmware.");
            setMessage("Firmware Update On Device Failed.");
            setCode(321);
            setProgComplete();
        }
        // Incremented by every thread that gets here, after failures too, so it counts finished
        // runs since the last reset in run.
        numProcessed++;
        // Set after code, message and progress hold their final values for this run.
        setFinished();
        // Hold the thread until the owner releases it
        while (active) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Shared count of threads that have finished their update work since an initBegin thread last
     * reset it.
     */
    public static int getNumProcessed() {
        return numProcessed;
    }

    /**
     * Resolved from the device's NIC string in the constructor; null if that lookup failed.
     */
    private InetAddress nic;

    /**
     * Target of every TFTP transfer and the value getUpdatingIP returns; null if the lookup
     * failed.
     */
    private InetAddress ip;

    /**
     * Device firmware type, printed by run next to filetype.
     */
    private int type;

    /**
     * Value copied from the device's getDiscMeth in the constructor.
     */
    private int dmeth;

    private ZipFile zip;

    private int filetype;

    /**
     * Picks the sequence in run. 0 to 4 have paths; any other value sends nothing.
     */
    private int dVersion;

    /**
     * The count each upload_cobs pass must reach, and the divisor for the progress steps.
     */
    private int numCobs;

    /**
     * Fraction of the update done, raised by updateProgress and fixed at 1.0 by setProgComplete.
     */
    private double progress;

    /**
     * With UploadFirmware.verified at 0, lets this thread reset complete and numProcessed. It also
     * makes run print the file type.
     */
    private boolean initBegin;

    private boolean complete;

    private boolean finished;

    /**
     * Static, so every UploadThread adds to the same counter.
     */
    private static int numProcessed = 0;

    /**
     * Step added by each updateProgress call; run recomputes it when a path changes how many steps
     * are left.
     */
    private double progInc;

    /**
     * Result code polled by the owner: 0, 321 or 322, as set in run and upload_cobs.
     */
    private int code;

    private String message;

    /**
     * Null until run starts; run sets it to an empty string before any entry is added.
     */
    private String errMsg;

    private String name;

    private String mac;

    /**
     * Handshake flag: run sets it true, and the owner clears it to release the hold loop.
     */
    private boolean active;
}
