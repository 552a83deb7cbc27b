/*
 * Runs one firmware update across a set of discovered devices by unpacking a zip update file and
 * starting one UploadThread per device. The constructor guards with the static uploadInProgress
 * flag, copies the selected devices into the static updating map, marks them busy, reads the zip's
 * type entry and cob count, extracts the cob and rom entries to disk and starts the per-device
 * threads. A watcher thread polls those threads until all are finished, then logs the result,
 * clears the shared state and restarts discovery. Static getters expose progress, the thread array
 * and the extracted files to other classes while an update runs.
 */
package com.pelmetra.manager.discovery;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UploadFirmware {
	/**
	 * Non-null only while an update is being set up or running; the watcher thread sets it back to
	 * null, and the constructor refuses to start while it is non-null.
	 */
	public static SortedMap<String, Device> updating = null;
	private static int initialized = 0;
	private static int numDevices;
	public static int verified = 0;
	private static boolean viaIP = false;
	private static ThreadGroup u;
	/**
	 * One entry per device in updating, in key order; skipped devices still get an entry, marked
	 * finished, so the watcher can count them.
	 */
	private static UploadThread[] threads;
	public static boolean initiated = false;
	/**
	 * Status code and message shared by all threads; extraction failures set code 322.
	 */
	private static int code = 0;
	private static String message = null;
	/**
	 * Set at the start of the constructor and cleared on every early exit, on a zip error, and by
	 * the watcher at the end.
	 */
	public static boolean uploadInProgress = false;

	private static File file;
	private String option;
	private int dmeth;
	private int chooseOK;
	private boolean initProcess;
	public static boolean getInitiated() {
		return initiated;
	}

	private static UploadThread ut;
	private static HashMap<Integer, File> cobFiles;

	private static HashMap<Integer, File> romFiles;

	/**
	 * Only the non-IP path starts an update; with viaIP true the flag is cleared and nothing else
	 * happens.
	 */
	public UploadFirmware(SortedMap<String, Device> map, File file,
			boolean initProcess, boolean viaIP) {
		initiated = true;
		Tracer.traceLog("UPFW","Starting initialization for update.", Logger.INFO);
		this.initProcess=initProcess;
		dmeth = dmeth;
		this.viaIP = viaIP;
		int t;

		// Do not allow more than one concurrent firmware update process.
		if (!uploadInProgress) {
			// Set upload in progress. Prevent other firmware updates from starting.
			uploadInProgress = true;
			// The watcher compares the finished count against this size, so it must equal the
			// number of threads created below.
			numDevices = map.size();
			this.file = file;

			if (file.exists()) {
			    Tracer.traceLog("UPFW","Update file passed was found.", Logger.INFO);

				// Update 'updating' if it is null.
				if (updating == null) {
					initialized = 0;
					verified = 0;

					Tracer.traceLog("UPFW","Starting update process with " + numDevices + " units.", Logger.INFO);

					if (!viaIP) {
					    Tracer.traceLog("UPFW", numDevices + " Device(s) Selected.", Logger.INFO);
						// Devices are looked up again through MainDiscovery by key, so the map's
						// own values are not used, only its keys.
						updating = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
						Set mapKeys = map.keySet();
						Iterator itr;
						synchronized (map) {
							for (itr = mapKeys.iterator(); itr.hasNext();) {
								String ip = itr.next().toString();
								Device device = MainDiscovery.getDevice(ip);

								Tracer.traceLog("UPFW","Passed to update: " + device.getName() + " IP: " + device.getStringIp() + " MAC: " + device.getMacAddress(), Logger.INFO);


								updating.put(ip, device);

							}
						}
						Tracer.traceLog("UPFW","Updating now has " + updating.size() + " devices.", Logger.INFO);


						// update devices status
						setUpdatingStatus();

						try {
							ZipFile rf = new ZipFile(file);
							cobFiles = new HashMap<Integer, File>();
							romFiles = new HashMap<Integer, File>();
							int action = 0;
							// Returns 0 when the zip has no type entry, which turns off the
							// device/file type check below.
							action = checkFileVersion(rf);
							// Counts entries ending in "cob"; extraction succeeds only if the same
							// number of ".cob" files is written.
							int expectedNumCobs = checkNumCobs(rf);// num of cobs

							Tracer.traceLog("UPFW","Version of update file is " + action + ".", Logger.INFO);

							boolean extracted = extract_update_files(rf,expectedNumCobs);

							u = new ThreadGroup("UpdateThreads");
							threads = new UploadThread[updating.size()];
							int ts = 0;
							setCode(0);
							setMessage("Update Started") ;
							// Watcher thread: busy-waits with a 1 ms sleep until every thread
							// reports finished, then tears down the shared update state.
							final Thread checkNow =
								new Thread() {
									public void run() {
										boolean done = false;

										int counter = 0;
										while (!done) {
											counter = 0;
											for (int t = 0; t < threads.length; t++) {
												if (threads[t].getFinished())
												{
													counter++;
												}
											}
											// Skipped devices count as finished from the start, so
											// with every device skipped the loop ends on its first
											// pass.
											done = (counter == numDevices);

											try {
												this.sleep(1);
											} catch (InterruptedException e) {

											}

										}

										// Complete is counted separately from finished, since
										// failed or skipped threads are finished but not complete.
										int complete =0;
										for (int t = 0; t < threads.length; t++) {
											if (threads[t].getComplete())
											{
												complete++;
											}
										}
										String msg = "Update Process Finished: "+complete+" of " + getNumDevs() + " Device(s) Updated Successfully.";
										Logger.updatePrint("UPFW", msg);
										Logger.closeUpdateStreams();

										verified=0;
										// Must run before updating is set to null, because it
										// walks that map to reset each device's status.
										setNotUpdatingStatus();
										updating = null;
										uploadInProgress = false;

										try {
											this.sleep(8000);
										} catch (Exception e) {

										}

										Tracer.traceLog("UPFW","before the 'setActive(false)'", Logger.INFO);
										// The threads are deactivated only after the 8 second
										// pause, following the reset of updating and the progress
										// flag.
										for (int t = 0; t < threads.length; t++) {
											threads[t].setActive(false);
										}
										MainServer.restartDiscovery();

										GetData.refresh();

									}

								};

							// Runs under the map's own lock because the synchronized map requires
							// manual locking while iterating.
							Set updatingKeys = updating.keySet();
							Iterator itr2;
							synchronized (updating) {
							  for (itr2 =
									updatingKeys.iterator(); itr2.hasNext();) {

								String ip = itr2.next().toString();
								Device device = (Device) updating.get(ip);

								Tracer.traceLog("UPFW","Updating device: "+ device.getName()+" IP: " + device.getStringIp() + " Type: " + device.getType(), Logger.INFO);

								if (device.getNic()==null) {
									Tracer.traceLog("UPFW","NIC was not set for this device.", Logger.INFO);
								}

								// Picks a per-device mode for UploadThread: types 24/26 give 3,
								// type 32 gives 4, the listed older types give 1 or 2, and
								// anything else stays 0.
								int deviceUpdateType=0;
								if (device.getType() == 24 || device.getType() == 26) {
									deviceUpdateType = 3;
								} else if (device.getType() == 32) {
									deviceUpdateType = 4;
								}
								else if (device.getType() == 3
										|| device.getType() == 4
										|| device.getType() == 7
										|| device.getType() == 11
										|| device.getType() == 86
										|| device.getType() == 88
										|| device.getType() == 89
										|| device.getType() == 90) {

									// Joins the first and third characters of the version, e.g.
									// "2.5" gives 25 and "3.1" gives 31; a version shorter than
									// three characters throws here.
									int dv = Integer.valueOf(device.getVersion().substring(0, 1)+ device.getVersion().substring(2, 3)).intValue();

									// Types 4, 7 and 11 at version 25 or lower get mode 2 only
									// when the zip has a type entry; otherwise they keep mode 0.
									// Example: type 7 with "2.5" and action 7 gives 2, with "3.1"
									// gives 1.
									if (dv <= 25
											&& (device.getType() != 3
											&& device.getType() != 86
											&& device.getType() != 88
											&& device.getType() != 89
											&& device.getType() != 90)) {
										if (action != 0) {
											deviceUpdateType = 2;
										}
									} else if (device.getType() == 4 || device.getType() == 7 || device.getType() == 3
											|| device.getType() == 11|| device.getType() == 86 || device.getType() ==88 || device.getType() ==89
											|| device.getType() == 90) {
										deviceUpdateType = 1;
									}
								}

								boolean initialize=false;
								// Only the first device creates the update log and writes its
								// header, and only its thread gets initialize set to true.
								if (ts==0) {
								  Logger.createUpdateLog();
								  Logger.updatePrint("UPFW", DMReader.vendSettings.getProperty("app.txt.utility_name")
								                             + " " + DMReader.vendSettings.getProperty("app.txt.version")+ " - Update Started.");
								  Logger.updatePrint("UPFW", "Firmware Update File: " + rf.getName());
								  Logger.updatePrint("UPFW", "There Are " + this.getNumDevs() + " Device(s) Being Updated.");
								  initialize = true;
								}


								threads[ts] = new UploadThread(device, rf, action,
										deviceUpdateType, expectedNumCobs, initialize);


								Tracer.traceLog("UPFW","Device type = " + device.getType() + " file type = " + action, Logger.INFO);

								// A file of type 86 is also accepted for devices of type 88, 89
								// and 90.
								boolean compatibleTyp57 = false;
								if (action == 86){
								    if (device.getType() == 88
  								            || device.getType() == 89
  									        || device.getType() == 90) {
								        compatibleTyp57 = true;
								    }
								}

								if (extracted) {

									// Example: action 7 on a type 11 device is skipped; action 0
									// or action 86 on a type 89 device passes.
									if (device.getType() != action && action != 0 && !compatibleTyp57) {
									    // Marking it finished without starting a thread lets the
									    // watcher still reach the device count.
									    threads[ts].setFinished();
										threads[ts].setMessage("Update Failed Due To Failed Firmware Comparison.") ;
										this.setMessage("Device Failed Firmware Comparison. Skipping Device.") ;
										Logger.updatePrint("UPFW", "Update To Device " + device.getStringIp() + " Failed Due To Failed Firmware Comparison.");
										Logger.updatePrint("UPFW", "Firmware file version "+ action +" doesn't match firmware version of device "+ device.getType() + ".");
									} else {
										Tracer.traceLog("UPFW","Firmware Type Comparison Completed on device at " + device.getStringIp() + ".", Logger.INFO);
										Logger.updatePrint("UPFW", "Firmware Type Comparison Completed On Device At " + device.getStringIp() + ".");
										Thread thread = new Thread(u,threads[ts], "UPT"+ts);
										thread.start();
									}
								} else {
									//extraction failed
									Tracer.traceLog("UPFW", "Failed extracting firmware file.", Logger.INFO);
									threads[ts].setFinished();
									threads[ts].setMessage("Update Failed Due To Error Extracting Firmware File.") ;
								}

								ts++;

							  }

							  // The watcher starts only after every thread slot is filled, since
							  // it reads each entry of threads.
							  checkNow.start();
							  if (!extracted) {
								  // With && the zip itself is deleted only if every extracted file
								  // was deleted first.
								  if (deleteFiles() && deleteFile()) {
								  		Tracer.traceLog("UPFW","Update file deleted!", Logger.INFO);
								  }
								  else {
								  		Tracer.traceLog("UPFW","Update file was not deleted!", Logger.INFO);
								  }
								  romFiles = null;
								  cobFiles = null;
								}

							}


						} catch (ZipException e) {
							Logger.writeJava(e.getStackTrace(), e.toString());
							setNotUpdatingStatus();
							updating = null;
							uploadInProgress = false;
						}

						catch (IOException e) {
							Logger.writeJava(e.getStackTrace(), e.toString());
							setNotUpdatingStatus();
							updating = null;
							uploadInProgress = false;
						}
					} else {
						uploadInProgress = false;
					}
				} else {
					Tracer.traceLog("UPFW","Can not start update process because there is already an update in process!", Logger.INFO);
					uploadInProgress = false;
				}
			} else {
				Tracer.traceLog("UPFW", "Update file passed doesn't exist. Cancelling update.", Logger.INFO);
				uploadInProgress = false;
			}
		} else {
			Tracer.traceLog("UPFW", "Update already in progress!", Logger.INFO);
		}
	}

	public static int getCode() {
		return code;
	}

	public static String getMessage() {
		return message;
	}

	public static void setCode(int arg) {
		code = arg;

	}

	public static void setMessage(String arg) {
		message = arg;

	}

	/**
	 * Only the name suffix is checked, so a name like "xcob" counts too; the loop reads every
	 * entry.
	 */
	private int checkNumCobs(ZipFile zipFile) {
		int numCobs = 0;
		int cobnum;
		ZipEntry testEntry = null;
		for (Enumeration fileIter = zipFile.entries(); fileIter
				.hasMoreElements();) {
			ZipEntry zipEntry = (ZipEntry) fileIter.nextElement();

			if (zipEntry.getName().endsWith("cob")) {
				numCobs++;
			}
		}
		return numCobs;
	}

	/**
	 * Calls MainDiscovery.getDiscovered() first, then sets status 2 on each device in updating;
	 * does nothing while updating is null.
	 */
	public static void setUpdatingStatus() {

		MainDiscovery.getDiscovered();

		if (UploadFirmware.updating != null) {
			Set updatingKeys = UploadFirmware.updating.keySet();
			Iterator itr;

			for (itr = updatingKeys.iterator(); itr.hasNext();) {
				String updated = itr.next().toString();

				if (UploadFirmware.updating.containsKey(updated)) {
					Device device = (Device) UploadFirmware.updating
							.get(updated);
					device.setStatus(2);
					UploadFirmware.updating.put(updated, device);
				}
			}
		}
	}

	/**
	 * Same walk as setUpdatingStatus but sets status 1; put writes back the same object under the
	 * same key.
	 */
	public static void setNotUpdatingStatus() {

		MainDiscovery.getDiscovered();

		if (UploadFirmware.updating != null) {
			Set updatingKeys = UploadFirmware.updating.keySet();
			Iterator itr;

			for (itr = updatingKeys.iterator(); itr.hasNext();) {
				String updated = itr.next().toString();

				if (UploadFirmware.updating.containsKey(updated)) {
					Device device = (Device) UploadFirmware.updating
							.get(updated);
					device.setStatus(1);
					UploadFirmware.updating.put(updated, device);
				}
			}
		}
	}

	/**
	 * Looks for an entry named as digits, one separator character, then "typ", and returns those
	 * digits; if several match, the last one wins.
	 */
	private int checkFileVersion(ZipFile zipFile) {
		int action = 0;
		String temp = null;
		ZipEntry testEntry = null;
		for (Enumeration fileIter = zipFile.entries(); fileIter
				.hasMoreElements();) {
			testEntry = (ZipEntry) fileIter.nextElement();

			// Names longer than five characters are read as two digits: "86.typ" gives 86, "7.typ"
			// gives 7. Names shorter than the start index throw.
			int firstChar = 2;
			int num = 1;
			if (testEntry.getName().length() > 5) {
				firstChar = 3;
				num = 2;
			}
			if (testEntry.getName().substring(firstChar)
					.compareTo("typ") == 0) {
				action = Integer.parseInt(testEntry.getName().substring(0,
						num));
			}

		}

		return action;

	}

	public static int getNumDevs() {
		return numDevices;
	}

	/**
	 * Requires the constructor to have created threads and the group; with 0 devices the division
	 * gives NaN or infinity.
	 */
	public static double getTotal() {

		double progress = 0;

		for (int t = 0; t < threads.length; t++) {
			progress = progress + threads[t].getProgress();

		}

		// Non-active threads count as whole units plus the summed thread progress, e.g. 4 devices,
		// 1 active, progress summing to 0.5 gives (3 + 0.5) / 4 = 0.875.
		double Avgs = ((getNumDevs() - u.activeCount()) + progress)
				/ getNumDevs();

		return Avgs;
	}

	public double getUpdateProgress() {

		return ut.getProgress();
	}

	public String getProgressMessage() {
		return ut.getMessage();
	}

	public String getFilename() {
		return file.getName();
	}

	public static boolean isUploadInProgress() {

		return uploadInProgress;
	}

	public static SortedMap<String, Device> getUpdating() {
		return updating;
	}

	public static ThreadGroup getGroup() {
		return u;
	}

	public static UploadThread[] getThreads() {
		return threads;
	}

	public static boolean deleteFile() {
		return file.delete();
	}

	/**
	 * Writes each ".cob" entry into cobFiles and each ".rom" entry into romFiles, closes the zip,
	 * and returns true only when the number of cobs written equals cobTotal; zero expected and
	 * zero written also returns true.
	 */
	private boolean extract_update_files(ZipFile rf, int cobTotal) {
		boolean result = false;

		Tracer.traceLog("EUF","Extracting update files.", Logger.INFO);

		InputStream is;
		FileOutputStream fos;
		int cobnum;

		File f;
		ZipEntry zipEntry;
		int extractedCobs=0;

		for (Enumeration fileIter = rf.entries(); fileIter
				.hasMoreElements();) {
			f = null;
			zipEntry = (ZipEntry) fileIter.nextElement();
			Tracer.traceLog("EUF", "ZIP_ENTRY: " + zipEntry.getName(), Logger.INFO);

			if ((zipEntry.getName().endsWith(".rom"))
					|| (zipEntry.getName().endsWith(".cob"))) {
				if (zipEntry.getName().endsWith(".cob")) {
					String cobTyp = zipEntry.getName();
					// The cob key is the first character of the name, e.g. "2.cob" gives key 2; a
					// non-digit throws NumberFormatException, which is not caught here.
					cobnum = Integer.parseInt(cobTyp.substring(0, 1));
					Tracer.traceLog("EUF", "Processing Cobnum "+ cobnum, Logger.INFO);

					try {

						// A null result gets one more try after a one-second pause before the cob
						// is given up.
						f = extractZipFile(rf, zipEntry);
						//the file objects might be null here
						if (f==null){

							try {
							    Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
                            f = extractZipFile(rf, zipEntry);
						}

						if (f != null) {

							cobFiles.put(cobnum, f);
							Tracer.traceLog("EUF", "cob file named: " + f.getName(), Logger.INFO);
							extractedCobs++;
						} else {
							Tracer.traceLog("EUF", "Cob wasn't returned properly: "+ zipEntry.getName(), Logger.INFO);
						}
					} catch (IOException e) {
					    Tracer.traceLog("EUF", "IOException occurred.", Logger.ERROR);
						Logger.writeJava(e.getStackTrace(), e.toString());

						this.setMessage("Failure to extract cob file.") ;
						this.setCode(322) ;
					}
				} else {

					try {
						f = extractZipFile(rf, zipEntry);
						int romnum = 1;

						// X5.rom, FX.rom and FY.rom are stored under key 0, every other rom under
						// key 1, so a later rom with the same key replaces the earlier one.
						if ((zipEntry.getName().compareTo("X5.rom") == 0)
								|| (zipEntry.getName().compareTo("FX.rom") == 0)
								|| (zipEntry.getName().compareTo("FY.rom") == 0)) {
							romnum = 0;
						}

						if (f != null) {
							Tracer.traceLog("EUF", "Rom file named: " + f.getName(), Logger.INFO);
							romFiles.put(romnum, f);
						}
					} catch (IOException e) {
					    Tracer.traceLog("EUF", "IOException occurred.", Logger.ERROR);
						Logger.writeJava(e.getStackTrace(), e.toString());

						this.setMessage("Failure to extrat cob file.") ;
						this.setCode(322) ;
					}

                    try {
						f = extractZipFile(rf, zipEntry);
						int romnum = 1;

						if ((zipEntry.getName().compareTo("X5.rom") == 0)
								|| (zipEntry.getName().compareTo("FX.rom") == 0)
								|| (zipEntry.getName().compareTo("FY.rom") == 0)) {
							romnum = 0;
						}

						if (f != null) {
							Tracer.traceLog("EUF", "Rom file named: " + f.getName(), Logger.INFO);
							romFiles.put(romnum, f);
						}
					} catch (IOException e) {
					    Tracer.traceLog("EUF", "IOException occurred.", Logger.ERROR);
						Logger.writeJava(e.getStackTrace(), e.toString());

						this.setMessage("Failure to extrat cob file.") ;
						this.setCode(322) ;
					}

				}
			}

			zipEntry=null;
		}



		// A missing cob makes the result false, which makes the constructor mark every device as
		// failed and delete the extracted files.
		if (extractedCobs==cobTotal){
		    Tracer.traceLog("EUF", "cob comparison completed successfully.", Logger.INFO);
		    result=true;
		}

		// The zip is closed here, so rf can no longer be read after this returns.
		try {
			rf.close();
		} catch (IOException e) {
			Logger.writeJava(e.getStackTrace(), e.toString());
		}

		return result;

	}

	public static HashMap<Integer, File> getCobs() {
		return cobFiles;
	}

	public static HashMap<Integer, File> getRoms() {
		return romFiles;
	}

	/**
	 * Copies one entry to a file under the working directory in 1 KB chunks; streams are closed in
	 * finally, and the file is set to be removed when the JVM exits.
	 */
	private File extractZipFile(ZipFile file, ZipEntry zipEntry)
			throws IOException {

		// Called before the try, so a rejected name throws IOException to the caller, which
		// records code 322.
		File target = resolveEntryFile(zipEntry.getName());

		InputStream is = null;
		FileOutputStream fos = null;

		File f = null;

		try {
		    is = file.getInputStream(zipEntry);
			Tracer.traceLog("EZP", "Extracting " + zipEntry.getName()+"...", Logger.WARN);

			f = target;
			// An existing file of the same name is replaced rather than appended to.
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			f.deleteOnExit();

			fos = new FileOutputStream(f);
			byte[] buf = new byte[1024];
			int i = 0;

			while ((i = is.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}

			Tracer.traceLog("EZP", "Extracting of " + zipEntry.getName()+ "... is complete", Logger.WARN);

		}catch(java.lang.NullPointerException e){
		  Tracer.traceLog("EZP", "null pointer exception occurred.", Logger.INFO);
		  Logger.writeJava(e.getStackTrace(), e.toString());
		}catch (Exception e) {
		  Tracer.traceLog("EZP", "exception occurred while extracting.", Logger.INFO);
		  Logger.writeJava(e.getStackTrace(), e.toString());
		  f = null;
		} finally {
		    if (fos != null) {
		        fos.close();
		    }
		    if (is != null) {
		        is.close();
		    }
		}
		return f;
	}

	/**
	 * Rejects absolute entry names and names whose canonical path leaves the working directory,
	 * such as "../x.rom".
	 */
	private static File resolveEntryFile(String name) throws IOException {
		File f = new File(name);
		String basePath = new File(".").getCanonicalPath();
		// The trailing separator stops a sibling folder from passing the prefix test, e.g. base
		// "/opt/app/" does not match "/opt/app2/x.cob".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (f.isAbsolute() || !f.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Zip entry is outside the extraction folder: " + name);
		}
		return f;
	}

	/**
	 * Tries to delete every extracted cob and rom file, carrying on past failures, and returns
	 * false if any single delete fails.
	 */
	private boolean deleteFiles() {
		HashMap cobFiles = UploadFirmware.getCobs();
		HashMap romFiles = UploadFirmware.getRoms();
		boolean return_val = true;
		boolean delete_ok;
		File temp_file;
		String deleteOutcome="";

		Iterator keys = cobFiles.keySet().iterator();
		Tracer.traceLog("deleteFiles","there are "+cobFiles.size()+" cobs.", Logger.INFO);

		while (keys.hasNext()) {
		    Object obj = keys.next();

			temp_file = (File) cobFiles.get(obj);
			Tracer.traceLog("deleteFiles","Attempt to delete "+temp_file.getName(), Logger.INFO);
			delete_ok = temp_file.delete();
			deleteOutcome="failed";
			if (delete_ok) {
			  deleteOutcome = "successful";
			}
			Tracer.traceLog("deleteFiles","delete was "+deleteOutcome, Logger.INFO);

			if (!delete_ok) {
				return_val = false;
			}
			obj=null;
		}

		keys = romFiles.keySet().iterator();
		Tracer.traceLog("deleteFiles","there are "+romFiles.size()+" roms.", Logger.INFO);

		while (keys.hasNext()) {
		    Object obj = keys.next();

			temp_file = (File) romFiles.get(obj);
			Tracer.traceLog("deleteFiles","Attempt to delete "+temp_file.getName(), Logger.INFO);
			delete_ok = temp_file.delete();
			deleteOutcome="failed";
			if (delete_ok) {
			  deleteOutcome = "successful";
			}
			Tracer.traceLog("deleteFiles","delete was "+deleteOutcome, Logger.INFO);

			if (!delete_ok) {
				return_val = false;
			}
			obj=null;
		}

		return return_val;

	}

}
