package com.pelmetra.manager.applet;

import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.net.InetAddress;

/**
 * <h2>UpdateSettings Class</h2>
 *
 * The UpdateSettings class is used to query and save device settings
 */

public class UpdateSettings
  {

    // Query Codes for Configuration and Network records
    private static final int CONF_PORT    = 0x77fe;

    /**
     * Config record query codes: querySettings maps set n (0 to 14) to code 0xe0 + n, e.g. set 10
     * to 0xea.
     */
    private static final int CONF_QUERY0 = 0xe0;
    private static final int CONF_QUERY1 = 0xe1;
    private static final int CONF_QUERY2 = 0xe2;
    private static final int CONF_QUERY3 = 0xe3;
    private static final int CONF_QUERY4 = 0xe4;
    private static final int CONF_QUERY5 = 0xe5;
    private static final int CONF_QUERY6 = 0xe6;
    private static final int CONF_QUERY7 = 0xe7;
    private static final int CONF_QUERY8 = 0xe8;
    private static final int CONF_QUERY9 = 0xe9;
    private static final int CONF_QUERY10 = 0xea;
    private static final int CONF_QUERY11 = 0xeb;
    private static final int CONF_QUERY12 = 0xec;
    private static final int CONF_QUERY13 = 0xed;
    private static final int CONF_QUERY14 = 0xee;

    // Query codes for Label Format Records
    private static final int LABEL_PORT      = 0x77ff;
    /**
     * Label records are addressed by a single ASCII letter sent to LABEL_PORT, not by a numeric
     * code.
     */
    private static final int LABEL_INTERN  = 'I';
    private static final int LABEL_SWITCH  = 'S';
    private static final int LABEL_DIGITAL = 'D';
    private static final int LABEL_WIRELESS = 'W';

    /**
     * Config write codes: saveSettings maps set n to 0xc0 + n. There is no code for set 2, so
     * saving set 2 returns null.
     */
    private static final int CONF_SET0 = 0xc0;
    private static final int CONF_SET1 = 0xc1;
    private static final int CONF_SET3 = 0xc3;
    private static final int CONF_SET4 = 0xc4;
    private static final int CONF_SET5 = 0xc5;
    private static final int CONF_SET6 = 0xc6;
    private static final int CONF_SET7 = 0xc7;
    private static final int CONF_SET8 = 0xc8;
    private static final int CONF_SET9 = 0xc9;
    private static final int CONF_SET10 = 0xca;
    private static final int CONF_SET11 = 0xcb;
    private static final int CONF_SET12 = 0xcc;
    private static final int CONF_SET13 = 0xcd;
    private static final int CONF_SET14 = 0xce;


    /**
     * querySettings method
     *
     * Queries relevant device configuration settings
     *
     * @param targetip       - Source address
     * @param waddr          - Destination address
     * @param set            - Configuration set to query from
     * @return the record received, or null
     */
    public static byte[] querySettings(InetAddress targetip, InetAddress waddr,
										int set, int timeout)
	{

	   // Sets 0 to 14 read config records and sets 15 to 30 read label records. Any other value
	   // returns null without sending. Every request is 130 bytes.
	   Tracer.traceLog("QS","Requesting record " + set, Logger.WARN);

        int query = 0;
        int port = 0;
        int setNum = 0;  // relay set or Wireless Sensor ID to query

		switch(set)
		{
			case 0:
				query = CONF_QUERY0;
				port = CONF_PORT;
				break;
			case 1:
				query = CONF_QUERY1;
				port = CONF_PORT;
				break;
			case 2:
				query = CONF_QUERY2;
				port = CONF_PORT;
				break;
			case 3:
				query = CONF_QUERY3;
				port = CONF_PORT;
				break;
			case 4:
				query = CONF_QUERY4;
				port = CONF_PORT;
				break;
			case 5:
				query = CONF_QUERY5;
				port = CONF_PORT;
				break;
			case 6:
				query = CONF_QUERY6;
				port = CONF_PORT;
				break;
			case 7:
				query = CONF_QUERY7;
				port = CONF_PORT;
				break;
			case 8:
				query = CONF_QUERY8;
				port = CONF_PORT;
				break;
			case 9:
				query = CONF_QUERY9;
				port = CONF_PORT;
				break;
			case 10:
				query = CONF_QUERY10;
				port = CONF_PORT;
				break;
			case 11:
				query = CONF_QUERY11;
				port = CONF_PORT;
				break;
			case 12:
				query = CONF_QUERY12;
				port = CONF_PORT;
				break;
			case 13:
				query = CONF_QUERY13;
				port = CONF_PORT;
				break;
			case 14:
				query = CONF_QUERY14;
				port = CONF_PORT;
				break;
			case 15:
				query = LABEL_INTERN;
				port = LABEL_PORT;
				break;
			case 16:
				query = LABEL_DIGITAL;
				port = LABEL_PORT;
				break;
			case 17:
				query = LABEL_SWITCH;
				port = LABEL_PORT;
				setNum = 0;  // set 0 of AV 8125
				break;
			case 18:
				query = LABEL_SWITCH;
				port = LABEL_PORT;
				setNum = 1;  // set 1 of AV 8125
				break;
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				query = LABEL_WIRELESS;
				port = LABEL_PORT;
				// Sets 19 to 30 give sensor IDs 0 to 11, e.g. set 25 asks for sensor 6.
				// saveSettings uses sets 37 to 48 for the same IDs.
				setNum = set - 19;  // used to notify of the Wireless sensor ID for the transaction
				break;

		}

	   // query is nonzero for every mapped set, so the set bound is what sends only config records
	   // down this branch.
	   if( (query != 0) && (set <= 14))
	   {

		     Tracer.traceLog("QS","Reading from query = " + query, Logger.WARN);

		     byte[] getSetup = null;
		     byte[] querySetup = new byte[130];
		     byte[] getRec = new byte[130];
	        tcpip tcp = MainDiscovery.getTCPIP();

	        // Config query layout: three zero bytes, then the code in byte 3. The rest of the 130
	        // bytes stays zero.
	        querySetup[0] = 0;
	        querySetup[1] = 0;
	        querySetup[2] = 0;
	        querySetup[3] = (byte) query;

	        Tracer.traceLog("QS", "Sending packet to retrieve data.",Logger.WARN);
	        // Returns null when no tcpip instance is available.
	        if(tcp != null) getSetup = tcp.getSetupRec(targetip, waddr, port,  querySetup, querySetup.length, timeout);
			getRec = null;
			return getSetup;
		}
		// Directly Readable Label Format Records 'I','D' (/W ?)
		else if( (query == LABEL_INTERN) || (query == LABEL_SWITCH) ||
		          (query == LABEL_DIGITAL) || (query == LABEL_WIRELESS) )
		{
		     Tracer.traceLog("QS","Reading from query = " + query, Logger.WARN);

		     byte[] getSetup = null;
		     byte[] querySetup = new byte[130];
		     byte[] getRec = new byte[130];
	        tcpip tcp = MainDiscovery.getTCPIP();

	        // Label read layout: 'R', then the label letter, then for 'S' and 'W' the set or
	        // sensor number in byte 2. Byte 2 stays zero for 'I' and 'D'.
	        querySetup[0] = 0x52;   // read ID is 'R'
	        querySetup[1] = (byte) query;
	        Tracer.traceLog("QS","sending Setup[0] =" + querySetup[0] + " Setup[1] =" + querySetup[1], Logger.INFO);

	        // Prepare a slot for the relay no in case of Label Format Record 'S' or Wireless Sensor ID
	        if( (query == 'S') || (query == LABEL_WIRELESS) )
	        {
	           querySetup[2]= (byte)setNum;
	           Tracer.traceLog("QS","also sent (sensor)Setup[2] =" + querySetup[2], Logger.INFO);
	        }

	        if(tcp != null)
	           {
	           getSetup = tcp.getSetupRec(targetip, waddr, port,  querySetup, querySetup.length, timeout);
	           Tracer.traceLog("QS","data length returned = " + getRec.length, Logger.INFO);
	           }
			getRec = null;
			return getSetup;
		}

		return null;
	}

    /**
     * saveSettings method
     *
     * Saves relevant device configuration settings
     *
     * @param targetip       - Target IP Address
     * @param waddr			 - Destination address
     * @param data           - Data to be saved
     * @param set 			 - Configuration set to overwrite
     * @return the reply record, or the sent record if no reply came; null on failure
     */
    public static byte[] saveSettings(InetAddress targetip, InetAddress waddr,
										byte[] data, int set, int timeout, int relayNo)
	{

        // Sets 0 to 14 (except 2) write config records and sets 33 to 48 write label records.
        // Anything else returns null. data must hold at least 120 bytes for set 0, 126 for other
        // config sets, 128 for 'I' and 'D' and 127 for 'S' and 'W', or arraycopy throws.
        Tracer.traceLog("SS", "Saving Record " + set, Logger.WARN);

		int query = 0, byteLen = 0;
		int port = 0;

		// Switch that determines which query byte to save settings to
		switch(set)
		{
			case 0:  // 0xc0
				query = CONF_SET0;
				byteLen = 120;
				port = CONF_PORT;
				break;
			case 1:  // 0xc1
				query = CONF_SET1;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 3:  // 0xc3
				query = CONF_SET3;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 4:  // 0xc4
				query = CONF_SET4;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 5:  // 0xc5
				query = CONF_SET5;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 6:  // 0xc6
				query = CONF_SET6;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 7:  // 0xc7
				query = CONF_SET7;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 8:  // 0xc8
				query = CONF_SET8;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 9:  // 0xc9
				query = CONF_SET9;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 10:  // 0xca
				query = CONF_SET10;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 11:  // 0xcb
				query = CONF_SET11;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 12:  // 0xcc
				query = CONF_SET12;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 13:  // 0xcd
				query = CONF_SET13;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 14:  // 0xce
				query = CONF_SET14;
				byteLen = 126;
				port = CONF_PORT;
				break;
			case 33:  // 0x49 = 'I'
				query = LABEL_INTERN;
				byteLen = 128;
				port = LABEL_PORT;
				break;
			case 34:  // 0x44 = 'D'
				query = LABEL_DIGITAL;
				byteLen = 128;
				port = LABEL_PORT;
				break;
			case 35:  // 0x53 = 'S'
				query = LABEL_SWITCH;
				byteLen = 128;
				port = LABEL_PORT;
				// For sets 35 to 48 the caller's relayNo is replaced. Only config sets send the
				// value the caller passed.
				relayNo = 0;  // sensor number of AV 8125
				break;
			case 36:  // 0x53 = 'S'
				query = LABEL_SWITCH;
				byteLen = 128;
				port = LABEL_PORT;
				relayNo = 1; // sensor number of AV 8125
				break;

			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:

				query = LABEL_WIRELESS;
				byteLen = 128;
				port = LABEL_PORT;
				// Sets 37 to 48 give sensor IDs 0 to 11, e.g. set 40 writes sensor 3.
				relayNo = set - 37;  // to indicate Wireless sensor ID

				break;

		}
		// save setting data to query b ytes
		if(query != 0)
		{
			Tracer.traceLog("SS","Saving to query = " + query, Logger.WARN);

			byte[] saveSetup = null;
			byte[] saveRec = null;
	        tcpip tcp = MainDiscovery.getTCPIP();
	        // Record size is header plus payload: 4 + 120 = 124 for set 0. It is 130 for every
	        // other set: 4 + 126 for config, 2 + 128 or 3 + 127 for labels.
	        if (set == 0) saveRec = new byte[124];
	        else saveRec = new byte[130];

		   // Every config set is below 20 and every label set is 33 or higher, so this split
		   // follows the two record kinds.
		   if(set < 20)
	       {
	           saveRec[0] = 0;
	           // For config records, byte 1 carries relayNo, bytes 0 and 2 stay zero and byte 3
	           // holds the write code.
	           saveRec[1] = (byte)relayNo;
	           saveRec[2] = 0;
	           saveRec[3] = (byte) query;
	           if (set == 0) System.arraycopy(data, 0, saveRec, 4, 120);
	           else System.arraycopy(data, 0, saveRec, 4, 126);
	       }
	       else
	       {
				saveRec[0] = (byte)(0x57);              // "W";  userID (Q indicates automation)
	       	    saveRec[1] = (byte)query;
	       	    // Sending extra data byte only for Label Format Relay 'S' or AV8100
	       	    if( (byte)query == 'S' || LABEL_WIRELESS == query)
	       	    {
	       	       // query is an ASCII letter here, so the byte cast leaves the 'S' test
	       	       // unchanged. Byte 2 takes the set or sensor number, so the payload shrinks by
	       	       // one to keep 3 + 127 = 130.
	       	       saveRec[2]= (byte)relayNo;
	       	       System.arraycopy(data, 0, saveRec, 3, byteLen-1);
	       	    }
	       	    else System.arraycopy(data, 0, saveRec, 2, byteLen);
	       	    Tracer.traceLog("SS","Sending Setup[0] - Setup[2] = " + saveRec[0]+ " " + saveRec[1] + " " + saveRec[2], Logger.WARN);
	       }

	        if(tcp != null)
	        {
            saveSetup = null;
            saveSetup = tcp.getSetupRec(targetip, waddr, port, saveRec, saveRec.length, timeout);
            // A null reply falls back to returning the record that was sent, so a non-null result
            // does not prove the device answered.
            if(saveSetup!=null)
            {
            	saveRec = saveSetup;
            }
		  saveSetup = null;
		  return saveRec;
		  }
		}
		// Reached for unmapped sets and when no tcpip instance is available.
		return null;
	}
}
