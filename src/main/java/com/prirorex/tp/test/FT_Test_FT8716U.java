/*
 * Runs a factory test sequence for one touch-panel controller family over a debug node or an I2C
 * bus. initDevice opens the transport. startTestTP checks the controller and switches it to
 * factory mode. It then runs each item that initTestItems queued, in list order, and each item
 * appends log text and table data to its FT_Item. Every failing item ORs its own bit into
 * m_bTPTest, which startTestTP returns. ChipClb and GetKeyCB are register-level helpers that the
 * open and key-short tests use. Several tests save controller registers, change them, and write
 * the saved values back before they finish.
 */
package com.prirorex.tp.test;

import android.util.Log;

import fts.jni.bridge.FT_Comm;
import fts.jni.bridge.FT_Comm_FT8716;
import fts.jni.bridge.FT_ConstData;

import java.io.File;
import java.util.Vector;

/**
 * Test driver for one controller. It depends on the m_Config, m_Protocol, m_itemList and result
 * fields inherited from FT_Test.
 */
public class FT_Test_FT8716U extends FT_Test
{
	String TAG="";
	private boolean is8716U = false;
	/**
	 * Installs the controller-specific config and protocol objects that every later method reads
	 * through m_Config and m_Protocol.
	 */
	public FT_Test_FT8716U() {
		super();
		m_Config = new FT_Config_FT8716U();
		m_Protocol = new FT_Comm_FT8716();
	}
	
	/**
	 * Picks a device path from interfaceType, opens it, then sets the slave address and the I2C
	 * read/write byte count. It returns false if the open fails. An interfaceType outside 0 to 3
	 * keeps the default "/proc/ftxxxx-debug" path.
	 */
	public boolean initDevice(int interfaceType, int busIndex, int slave_addr, int rw_byte)
	{
		String fileHID = "/proc/ftxxxx-debug"; 
		String filename = fileHID;
		// /proc/ftxxxx-debug  /proc/ftxxxx-debug2
		switch(interfaceType)
		{
		// Type 2 opens with an empty path.
		case 2:
			filename = "";
			break;
		// Types 0 and 3 share a proc-node lookup. Type 3 prefers the "2" node. Either type falls
		// back to "/proc/ft5x0x-debug" when the preferred node does not exist.
		case 0:
		case 3:
			if(interfaceType != 0)
				fileHID = "/proc/ftxxxx-debug2";
			File file=new File(fileHID);
			if(file.exists())
			{
				filename = fileHID;
			}else{
				filename = "/proc/ft5x0x-debug";
			}
			break;
		// Type 1 uses the numbered I2C character device, for example busIndex 2 gives
		// "/dev/i2c-2".
		case 1:
			filename = "/dev/i2c-" + busIndex;
			break;
		}
		
		if(FT_Comm.openDevice(filename))
		{
			// The caller passes an 8-bit address, and the shift turns it into the 7-bit form, for
			// example 0x70 becomes 0x38.
			FT_Comm.setSlaveAddr(slave_addr >> 1);
			m_Protocol.SetI2CRWByte(rw_byte);
			
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the controller to work mode before closing the device. An exception from the close
	 * is only logged, and the log uses the empty TAG.
	 */
	public void releaseDevice()
	{
		switchWorkMode();
		try
		{
			FT_Comm.closeDevice();
		}catch(Exception e){

			Log.d(TAG,"releaseDevice");
		}
	}
	
	/**
	 * Builds m_itemList in the exact order the tests will run: a start-time entry, each item
	 * enabled in m_bTestItem, then an end-time entry. startTestTP dispatches on the low byte of
	 * each item code, so the index passed to TestItemCode must match the case numbers there.
	 */
	protected void initTestItems()
	{
		FT_Item item;
		
		int iItemCode;
		int iICType = m_Config.m_Interface.IC_Type;
		
		// The start and end entries are config items; startTestTP only stamps them with the
		// current time.
		item = new FT_Item(TestItemCode(iICType, FT_Item.ITEM_TYPE.CfgItem, 1), "Start Time", 4);
		m_itemList.add(item);
		
		if(m_Config.m_bTestItem[3])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 3);
			item = new FT_Item(iItemCode, "Factory ID Test", 0);
			m_itemList.add(item);
		}
		if(m_Config.m_bTestItem[4])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 4);
			item = new FT_Item(iItemCode, "Project Code Test", 0);
			m_itemList.add(item);
		}

		if(m_Config.m_bTestItem[5])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 5);
			item = new FT_Item(iItemCode, "FW Version Test", 0);
			m_itemList.add(item);
		}
		
		if(m_Config.m_bTestItem[8])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 8);
			item = new FT_Item(iItemCode, "Channel Number Test", 0);
			m_itemList.add(item);
		}

		if(m_Config.m_bTestItem[10])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 10);
			item = new FT_Item(iItemCode, "CB Test", 0);
			m_itemList.add(item);
		}

		if(m_Config.m_bTestItem[7])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 7);
			item = new FT_Item(iItemCode, "RawData Test", 0);
			m_itemList.add(item);
		}
		
		if(m_Config.m_bTestItem[13])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 13);
			item = new FT_Item(iItemCode, "CB Uniformity Test", 0);
			m_itemList.add(item);
		}
		
		if(m_Config.m_bTestItem[11])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 11);
			item = new FT_Item(iItemCode, "Short Circuit Test", 0);
			m_itemList.add(item);
		}

		if(m_Config.m_bTestItem[17])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 17);
			item = new FT_Item(iItemCode, "Key Short Test", 0);
			m_itemList.add(item);
		}

		if(m_Config.m_bTestItem[16])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 16);
			item = new FT_Item(iItemCode, "LCDNoise Test", 0);
			m_itemList.add(item);
		}
		if(m_Config.m_bTestItem[12])
		{
			iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.DataTestItem, 12);
			item = new FT_Item(iItemCode, "Open Test", 0);
			m_itemList.add(item);
		}
		// The end-time entry is added unconditionally, so the list always holds at least the two
		// time entries.
		iItemCode = TestItemCode(iICType, FT_Item.ITEM_TYPE.CfgItem, 2);
		item = new FT_Item(iItemCode, "End Time", 4);
		m_itemList.add(item);
		
	}
	
	/**
	 * Clears old results, checks the controller identity, and enters factory mode. It then reads
	 * the channel counts and runs every queued item. It returns 0 when all items pass, -6 on an
	 * identity mismatch, -1 for an empty list, or else the OR of each failed item's bit.
	 */
	public int startTestTP() throws Exception
	{
		clearTestResult();
		FT_Comm.setTestFlag(1);
		// Firmware version and vendor ID are read here, before factory mode, and later reused by
		// FW_Version_Test and FactoryID_Test.
		m_fwVer = m_Protocol.readReg(0xA6);
		m_Vid = m_Protocol.readReg(0xA8);
		// Register 0xA3 must read 0x87, and bits 8 to 11 of the configured IC type must equal
		// 0x400. The early return on mismatch leaves the test flag set and does not switch modes.
		if(0x87 != m_Protocol.readReg(0xA3) || 1024 != (m_Config.m_Interface.IC_Type & 0xf00))
		{
			m_bTPTest = -6;
			TestResultInfo("\r\n\r\n//IC Type is Error! ini IC Type = " + m_Config.m_Interface.strICType);
			TestResultInfo("");
			return m_bTPTest;
		}

		// Channel counts are read only after the switch to factory mode, and every test after this
		// point assumes factory mode.
		switchFactoryMode();
		m_iTxNum = m_Protocol.getTxNum();
		m_iRxNum = m_Protocol.getRxNum();
		m_iKeyNum = m_Protocol.getKeyNum();
		// Pushes the counts just read back into the protocol object, so its later data reads use
		// the same Tx, Rx and key sizes as this class.
		m_Protocol.SetKeyNum(m_iKeyNum);
		m_Protocol.SetTxRxNum(m_iTxNum, m_iRxNum);
		m_bTPTest = 0;
		
		// With an empty list the loop below does nothing and the result stays -1, so the summary
		// never prints the all-pass line.
		if(0 == m_itemList.size())
		{
			m_bTPTest = -1;
		}
		
		for(int i = 0; i < m_itemList.size(); i++)
		{
			FT_Item item = m_itemList.get(i);
			
			// Dispatches on the low byte of the item code. Codes with no case are skipped
			// silently.
			switch(item.m_iItemCode & 0xFF)
			{
			case 1:
			case 2:
				item.m_time = getTime();
				break;
				
			case 3:
				FactoryID_Test(item);
				break;
				
			case 4:
				Project_Code_Test(item);
				break;

			case 5:
				FW_Version_Test(item);
				break;
			
			case 7:
				Rawdata_Test(item);
				break;
			
			case 8:
				ChannelNumber_Test(item);
				break;
			
			case 10:
				CB_Test(item);
				break;
				
			case 11:
				ShortCircuitTest(item);
				break;
													
			case 12:
				TestItem_OpenTest(item);
				break;

			case 13:
				CB_Uniformity_Test(item);
				break;

			case 16:
				LCD_Noise_Test(item);
				break;
				
			case 17:
				Key_Short_Test(item);
				break;

			default:
					break;
			}
			
			// Sends message 0 once per item, whether it passed or failed.
			SendMessage(0);
		}
		
		writeLog();
		
		if(m_bTPTest == 0)
		{
			TestResultInfo("\r\n\r\n//ALL TEST PASS");
		}else{
			TestResultInfo("");
		}
		
		// Work mode and the test flag are restored only on this normal path. An exception thrown
		// by a test skips them.
		switchWorkMode();
		FT_Comm.setTestFlag(0);
		
		return m_bTPTest;
	}
	
	/**
	 * Compares the firmware version read at start against FW_VER_VALUE, with no register access of
	 * its own. A mismatch sets bit 0x10.
	 */
	protected void FW_Version_Test(FT_Item item)
	{
		TestResultInfo("\r\n\r\n==============================Test Item: -------- FW Version Test \r\n\r\n");
		TestResultInfo(String.format("Main Version of IC Firmware: 0x%02x, Set Main Version: 0x%02x",
				m_fwVer, m_Config.g_stCfg_FT8716U_BasicThreshold.FW_VER_VALUE));
		boolean bCheck = true;
		if(m_fwVer == m_Config.g_stCfg_FT8716U_BasicThreshold.FW_VER_VALUE)
		{
			bCheck = true;
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//Firmware Version Test is PASS!");
		}else{
			bCheck = false;
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			// Failure bit 0x10 (16) belongs only to this test.
			m_bTPTest |= 16;
			TestResultInfo("\r\n\r\n//Firmware Version Test is NG!");
		}
		
		setDetailTextShow(item, "FW Version Test", String.format("", m_fwVer), 
				String.format("", m_Config.g_stCfg_FT8716U_BasicThreshold.FW_VER_VALUE), bCheck);
	}
	
	/**
	 * Compares the vendor ID read at start against Factory_ID_Number. A mismatch sets bit 0x20.
	 */
	protected void FactoryID_Test(FT_Item item)
	{
		TestResultInfo("\r\n\r\n==============================Test Item: -----  Factory ID Test \r\n\r\n");
		TestResultInfo(String.format("//Factory ID of IC Firmware: 0x%02x, Set Factory ID Number: 0x%02x",
				m_Vid, m_Config.g_stCfg_FT8716U_BasicThreshold.Factory_ID_Number));
		boolean bCheck = true;
		if(m_Vid == m_Config.g_stCfg_FT8716U_BasicThreshold.Factory_ID_Number)
		{
			bCheck = true;
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//Factory ID Test is PASS!");
		}else{
			bCheck = false;
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest|= 0x20;
			TestResultInfo("\r\n\r\n//Factory ID Test is NG!");
		}
		
		setDetailTextShow(item, "Factory ID Test", String.format("", m_Vid), 
				String.format("", m_Config.g_stCfg_FT8716U_BasicThreshold.Factory_ID_Number), bCheck);
	}
	
	/**
	 * Reads a 32-character project code from the controller and compares it case-insensitively
	 * with the configured Project_Code. A mismatch sets bit 0x40.
	 */
	protected void Project_Code_Test(FT_Item item)
	{
		String strPC = "";
		TestResultInfo("\r\n\r\n==============================Test Item: -----  Project Code Test \r\n\r\n");
		m_Protocol.enterFactory();
		char [] buf_register = {0xF0};
		char [] buf = {0x20};
		buf_register[0] = (char) 0x17;
		// Writes 0x20 to register 0x17 before the read. The first value in buf_register is
		// overwritten before use.
		m_Protocol.writeReg(buf_register[0], buf[0]);
		buf_register[0] = (char)0x81;

		char[] projCode = new char[32];
		// Reads 32 characters starting at register 0x81 into projCode.
		m_Protocol.readIIC(buf_register, 1, projCode, 32);
		// trim drops leading and trailing characters up to the space character, which includes NUL
		// padding, so a short code padded with zeros still compares equal.
		strPC = String.valueOf(projCode).trim();
		TestResultInfo("\r\nProject Code from Firmware:\t" + strPC);
		TestResultInfo("\r\nProject Code from Setting:\t" + m_Config.g_stCfg_FT8716U_BasicThreshold.Project_Code);
		boolean bCheck = true;
		if(strPC.equalsIgnoreCase(m_Config.g_stCfg_FT8716U_BasicThreshold.Project_Code))
		{
			bCheck = true;
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//Project Code Test is PASS!");
		}else{
			bCheck = false;
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x40;
			TestResultInfo("\r\n\r\n//Project Code Test is NG!");
		}
		
		setDetailTextShow(item, "Project Code Test", strPC, m_Config.g_stCfg_FT8716U_BasicThreshold.Project_Code, bCheck);
	}
	
	/**
	 * Compares the Tx and Rx counts read at start with the configured channel counts. The key
	 * count is logged but does not affect the result. A mismatch sets bit 0x1.
	 */
	protected void ChannelNumber_Test(FT_Item item)
	{
		TestResultInfo("\r\n\r\n==============================Test Item: -------- ChannelNumber Test \r\n\r\n");
		TestResultInfo(String.format("Get channels: (Tx: %d, Rx: %d, Key: %d), Set channels: (Tx: %d, Rx: %d, Key: %d)",
				m_iTxNum, m_iRxNum, m_iKeyNum, m_Config.g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_ChannelX, 
				m_Config.g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_ChannelY,
				m_Config.g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_KeyNum));
		boolean bCheck = false;
		if(m_iTxNum == m_Config.g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_ChannelX && 
				m_iRxNum == m_Config.g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_ChannelY)
		{
			bCheck = true;
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//ChannelNumber Test is PASS!");
		}else{
			bCheck = false;
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 1;
			TestResultInfo("\r\n\r\n//ChannelNumber Test is NG!");
		}
		setDetailTextShow(item, "ChannelNumber Test", 
				String.format("", m_iTxNum, m_iRxNum, m_iKeyNum), 
				String.format("", m_Config.g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_ChannelX, 
						m_Config.g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_ChannelY,
						m_Config.g_stCfg_FT8716U_BasicThreshold.ChannelNumTest_KeyNum),
						bCheck);
	}
	
	/**
	 * Reads one raw-data frame, checks each valid node against the per-node min/max tables, and
	 * fills a coloured table and a log. Any node out of range sets bit 0x80.
	 */
	protected void Rawdata_Test(FT_Item item)
	{
		// With the virtual-key check enabled, GetParamValue is called for row m_iTxNum of the max
		// and min tables with the basic Vkey limits, so the key row below the Tx rows gets limits.
		if(m_Config.g_stCfg_FT8716U_BasicThreshold.bRawDataTest_VKey_Check)
		{
			m_Config.GetParamValue("SpecialSet", 
					"RawData_Max_Tx" + m_iTxNum, 
					m_Config.g_stCfg_Incell_DetailThreshold.RawDataTest_Max[m_iTxNum], 
					m_Config.g_stCfg_FT8716U_BasicThreshold.RawDataTest_Max_Vkey);
			m_Config.GetParamValue("SpecialSet", 
					"RawData_Min_Tx" + m_iTxNum, 
					m_Config.g_stCfg_Incell_DetailThreshold.RawDataTest_Min[m_iTxNum], 
					m_Config.g_stCfg_FT8716U_BasicThreshold.RawDataTest_Min_Vkey);
		}
		TestResultInfo("\r\n\r\n==============================Test Item: -------- RawData Test \r\n\r\n");
		int iRows = m_Protocol.getRowNum(FT_Comm.DATA_TYPE.RAWDATA);
		int iCols = m_Protocol.getColNum(FT_Comm.DATA_TYPE.DEFAULT);
		int[][] iaRawdata = new int[iRows][iCols];

		item.tableInfo = item.newTableInfo();
		item.tableInfo.iRowNum = iRows;
		item.tableInfo.iColNum = iCols;
		item.tableInfo.tableLable = "RawData";
		
		item.m_FrameList.clear();
		
		boolean bCheck = true;
		FT_Frame ft_frame = new FT_Frame(7, 
				"RawData Test", FT_Frame.FRAME_TYPE.DEFAULT, 1);
		item.m_FrameList.add(ft_frame);
		// Reads the frame three times. Each call refills the same array, so only the last read is
		// checked.
		int tryTime=3;
		while(tryTime-->0)
		{
			m_Protocol.getRawData(iaRawdata);
		}
		String strError = "\r\n";
		String strText = "";
		String strLog = "";
		
		for(int x = 0; x < iaRawdata.length; x++)
		{
			strText += "\r\n";
			strLog += "\r\n";
			// Columns stop at m_iRxNum even when the array is wider, so any extra columns are
			// ignored.
			for(int y = 0; y < m_iRxNum; y++)
			{
				item.tableInfo.m_iColorData[x][y] = new ColorText("" + iaRawdata[x][y], 0);
				
				// An invalid-node value of 0 marks a node as not present. It is shown as "/" and
				// never checked.
				if(0 == m_Config.m_bInvalidNode[x][y])
				{
					strText += "    / ";
					strLog += String.format("", "/");
					
					item.tableInfo.m_iColorData[x][y].strText = "/";
				}
				else if(x < m_iTxNum || y < m_iKeyNum)
				{
					strText += iaRawdata[x][y] + ", ";
					strLog += String.format("", iaRawdata[x][y]);
					
					// Tx rows are always checked. The row at index m_iTxNum (the key row, valid
					// only for y below m_iKeyNum) is checked only when the virtual-key check is
					// on, otherwise it is shown as "/".
					if(x != m_iTxNum || m_Config.g_stCfg_FT8716U_BasicThreshold.bRawDataTest_VKey_Check)
					{
						if(iaRawdata[x][y] > m_Config.g_stCfg_Incell_DetailThreshold.RawDataTest_Max[x][y]
								|| iaRawdata[x][y] < m_Config.g_stCfg_Incell_DetailThreshold.RawDataTest_Min[x][y])
						{
							bCheck = false;
							// Error coordinates are 1-based, so node [0][0] is reported as
							// Point(1, 1 ).
							strError += String.format("Point(%d, %d ): %d \r\n", x+1, y+1, iaRawdata[x][y]);
							
							item.tableInfo.m_iColorData[x][y].iColor = 6;
						}
					}else{
						item.tableInfo.m_iColorData[x][y].strText = "/";
					}
				}else{
					item.tableInfo.m_iColorData[x][y].strText = "";
				}
			}
		}
		
		ft_frame.m_strLogText = strText;
		ft_frame.m_iLine = m_iTxNum;
		ft_frame.m_iColumn = m_iRxNum;
		
		item.m_DataTable.add(item.tableInfo);
		
		TestResultInfo(strLog);
		TestResultInfo(strError);

		if(bCheck)
		{
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//RawData Test is PASS!");
		}else{
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x80;
			TestResultInfo("\r\n\r\n//RawData Test is NG!");
		}
	}
	
	/**
	 * Does the same node-by-node min/max check as Rawdata_Test, applied to CB data from GetCiCb
	 * and the CB threshold tables. Any node out of range sets bit 0x4.
	 */
	protected void CB_Test(FT_Item item)
	{
		if(m_Config.g_stCfg_FT8716U_BasicThreshold.bCBTest_VKey_Check)
		{
			m_Config.GetParamValue("SpecialSet", 
					"" + m_iTxNum, 
					m_Config.g_stCfg_Incell_DetailThreshold.CBTest_Max[m_iTxNum], 
					m_Config.g_stCfg_FT8716U_BasicThreshold.CbTest_Max_Vkey);
			m_Config.GetParamValue("SpecialSet", 
					"" + m_iTxNum, 
					m_Config.g_stCfg_Incell_DetailThreshold.CBTest_Min[m_iTxNum], 
					m_Config.g_stCfg_FT8716U_BasicThreshold.CbTest_Min_Vkey);
		}
		TestResultInfo("");
		int iRows = m_Protocol.getRowNum(FT_Comm.DATA_TYPE.RAWDATA);
		int iCols = m_Protocol.getColNum(FT_Comm.DATA_TYPE.DEFAULT);
		int[][] iCbData = new int[iRows][iCols];
		
		item.tableInfo = item.newTableInfo();
		item.tableInfo.iRowNum = iCbData.length;
		item.tableInfo.iColNum = m_iRxNum;
		item.tableInfo.tableLable = "CBData";
		item.m_FrameList.clear();
		
		boolean bCheck = true;
		FT_Frame ft_frame = new FT_Frame(10, 
				"CB Test", FT_Frame.FRAME_TYPE.DEFAULT, 1);
		item.m_FrameList.add(ft_frame);
		m_Protocol.GetCiCb(iCbData);

		String strError = "\r\n";
		String strText = "";
		String strLog = "";
		
		for(int x = 0; x < iCbData.length; x++)
		{
			strText += "\r\n";
			strLog += "\r\n";
			for(int y = 0; y < m_iRxNum; y++)
			{
				item.tableInfo.m_iColorData[x][y] = new ColorText("" + iCbData[x][y], 0);
				
				if(0 == m_Config.m_bInvalidNode[x][y])
				{
					strText += "    / ";
					strLog += String.format("", "/");
					
					item.tableInfo.m_iColorData[x][y].strText = "/";
				}
				else if(x < m_iTxNum || y < m_iKeyNum)
				{
					strText += iCbData[x][y] + ", ";
					strLog += String.format("", iCbData[x][y]);
					
					// Tx rows are always checked. Key-row cells are checked only when the CB
					// virtual-key check is on, otherwise they are shown as "/".
					if(x < m_iTxNum || m_Config.g_stCfg_FT8716U_BasicThreshold.bCBTest_VKey_Check)
					{
						if(iCbData[x][y] > m_Config.g_stCfg_Incell_DetailThreshold.CBTest_Max[x][y]
								|| iCbData[x][y] < m_Config.g_stCfg_Incell_DetailThreshold.CBTest_Min[x][y])
						{
							bCheck = false;
							strError += String.format("Point(%d, %d ): %d \r\n", x+1, y+1, iCbData[x][y]);
							
							item.tableInfo.m_iColorData[x][y].iColor = 6;
						}
					}else{
						if(x >= m_iTxNum)
						{
							item.tableInfo.m_iColorData[x][y].strText = "/";
						}
					}
				}else{
					item.tableInfo.m_iColorData[x][y].strText = "";
				}
			}
		}

		ft_frame.m_strLogText = strText;
		ft_frame.m_iLine = m_iTxNum;
		ft_frame.m_iColumn = m_iRxNum;
		
		item.m_DataTable.add(item.tableInfo);
		
		TestResultInfo(strLog);
		TestResultInfo(strError);

		if(bCheck)
		{
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("");
		}else{
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 4;
			TestResultInfo("");
		}
	}

	/**
	 * Reads ADC values for every Tx by Rx node, converts each to a resistance-like value, and
	 * flags nodes below ShortCircuit_ResMin or above 100000000. Failure sets bit 0x400.
	 */
	protected void ShortCircuitTest(FT_Item item)
	{
		TestResultInfo("\r\n\r\n==============================Test Item: -------- Short Circuit Test \r\n\r\n");

		int iChannel = m_Protocol.getColNum(FT_Comm.DATA_TYPE.DEFAULT);
		item.m_FrameList.clear();
		
		boolean bCheck = true;
		FT_Frame ft_frame = new FT_Frame(11, 
				"Short Circuit Test", FT_Frame.FRAME_TYPE.DEFAULT, 1);
		item.m_FrameList.add(ft_frame);
		
		// A failed factory-mode entry ends the test at once with NG, before any data is read.
		if(m_Protocol.enterFactory() != 0)
		{
			TestResultInfo("\r\nFailed to Enter factory mode!\r\n");
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x400;
			TestResultInfo("\r\n\r\n//Short Circuit Test is NG!");
			
			return;
		}
		
		int iMinRes = m_Config.g_stCfg_FT8716U_BasicThreshold.ShortCircuit_ResMin;
		// Asks for two units per node, for example 18 Tx by 32 Rx gives 576 nodes and a request of
		// 1152. The fixed 6400-entry buffer bounds the node count.
		int iNodeCount = m_iTxNum * m_iRxNum;
		
		int[] iAdcData = new int[6400];
		try {
			// A non-zero return ends the test with NG. An exception instead marks the result NG
			// but still goes on to process whatever the buffer holds.
			int iRet = m_Protocol.WeakShort_GetAdcData(iNodeCount * 2, iAdcData, 0x01);
			Sleep(50);
			if(iRet != 0)
			{
				TestResultInfo("\r\nFailed to get AdcData!\r\n");
				item.m_Result = FT_Item.RESULT_TYPE.NG;
				m_bTPTest |= 0x400;
				TestResultInfo("\r\n\r\n//Short Circuit Test is NG!");
				
				return;
			}
		} catch (Exception e) {
			TestResultInfo("Get AdcData Exception!\r\n");
			bCheck = false;
		}

		// Rows are m_iTxNum long and columns come from getColNum, while the index below uses
		// m_iRxNum as the row stride.
		float[][] fRes = new float[m_iTxNum][];
		for(int i = 0; i < m_iTxNum; i++)
		{
			fRes[i] = new float[iChannel];  
		}
		
		int x, y;
		int index = 0;
		for (x = 0; x < m_iTxNum; x++) 
		{
			for (y = 0; y < iChannel; y++) 
			{
				// Flattens [x][y] row by row: node (1, 3) with 32 Rx is index 35.
				index = x * m_iRxNum + y;
				int AdcData = iAdcData[index];
				// Clamps the ADC value at 2007, so the divisor below stays at least 40 and never
				// reaches zero.
				if (AdcData > 2007)  
					AdcData = 2007;
				// Computes 100*ADC/(2047-ADC) in float. ADC 1023 gives 102300/1024 ≈ 99.9, and the
				// clamp caps the result at 200700/40 = 5017.5.
				fRes[x][y] = (float) (100 * AdcData) / (2047 - AdcData);
			}
		}

		item.tableInfo = item.newTableInfo();
		item.tableInfo.iRowNum = m_iTxNum;
		item.tableInfo.iColNum = m_iRxNum;
		item.tableInfo.tableLable = "ShortCircuit";
		
		String strError = "\r\n";
		String strLog = "";
		String strText = "";
		for(x = 0; x < fRes.length; x++)
		{
			strText += "\r\n";
			strLog +="\r\n";
			for(y = 0; y < m_iRxNum; y++)
			{
				item.tableInfo.m_iColorData[x][y] = new ColorText(String.format("", fRes[x][y]),0);
				if((0 == m_Config.m_bInvalidNode[x][y]))
				{
					strText += "    / ";
					strLog += String.format("", "/");
					
					item.tableInfo.m_iColorData[x][y].strText = "/";
				}
				else if((x < m_iTxNum || y < m_iKeyNum))
				{
					strText += String.format("", fRes[x][y]);
					strLog += String.format("", fRes[x][y]);

					// A node fails when its value is above 100000000 or below the configured
					// minimum. Because of the clamp the upper bound cannot be reached, so only the
					// minimum decides.
					if((float)100000000 < fRes[x][y] || 
							(float)iMinRes > fRes[x][y])  
					{
						strError += String.format("shortRes(%d, %d ): %.2f \r\n", x+1, y+1, fRes[x][y]);
						item.tableInfo.m_iColorData[x][y].iColor = 6;
						
						bCheck = false;
					}
				}
			}
		}
		
		ft_frame.m_strLogText = strText;
		ft_frame.m_iLine = m_iTxNum;
		ft_frame.m_iColumn = m_iRxNum;
		
		item.m_DataTable.add(item.tableInfo);
		
		TestResultInfo(strLog);
		TestResultInfo(strError);
		
		if(bCheck)
		{
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//Short Circuit Test is PASS!");
		}else{
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x400;
			TestResultInfo("\r\n\r\n//Short Circuit Test is NG!");
		}
	}
	
	/**
	 * Has the controller collect noise over several frames, reads the result as a raw-data frame,
	 * and converts it per NoiseMode. It then checks each valid node against a threshold built from
	 * two controller registers. Every failure path sets bit 0x100000.
	 */
	protected void LCD_Noise_Test(FT_Item item)
	{
		int[][] iaRawData = null;
		float[][] fData = null;

		int iLcdBusyNum = 0;

		TestResultInfo("\r\n\r\n==============================Test Item: -------- LCD Noise Test\r\n");
		int iLines,iCols,iResult;
		boolean bCheck = true;
		int iFrameCount = 0;
		int iTimeOut = 0;
		String strText = "";
		String strLog = "";
		String strError = "";

		FT_Frame ft_frame = new FT_Frame(16, 
				"LCD Nosie Test", FT_Frame.FRAME_TYPE.DEFAULT, 1);
		item.m_FrameList.add(ft_frame);
		
		FT_Comm._WriteReg(0x06, 0x01);// switch to test mode
		Sleep(100);
		iResult = m_Protocol.readReg(0x06);
		if (iResult != 1)
		{
			TestResultInfo("\r\nSwitch Mode Failed!\r\n");
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x100000;
			TestResultInfo("");
			return;
		}
		
		// The frame count written to register 0x12 is a quarter of the configured number, for
		// example 200 frames gives 50, using integer division.
		iFrameCount = m_Config.g_stCfg_FT8716U_BasicThreshold.LCDNoiseTest_FrameNum / 4;
		iResult = FT_Comm._WriteReg(0x12, iFrameCount);// write frame number to register 0x12
		Sleep(50);
		if (iResult != 0)
		{
			TestResultInfo("\r\nWrite Reg Failed!\r\n");
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x100000;
			TestResultInfo("");
			return;
		}

		iResult = FT_Comm._WriteReg(0x11, 0x01);// send noise frame command
		// Polls for up to 100 rounds of at least 200 ms. When bit 7 of register 0x00 is clear and
		// register 0x11 reads 0, the loop breaks. When bit 7 is set it waits another 100 ms. On
		// the last busy round it writes 0 to 0x11 and returns NG.
		for (; iTimeOut < 100; iTimeOut++)
		{
			Sleep(200);
			iLcdBusyNum = m_Protocol.readReg(0x00);
			// Shifting right by 7 tests the top bit of the status byte, for example 0x80 becomes 1
			// (busy) and 0x7F becomes 0.
			if (iLcdBusyNum>> 7 == 0)
			{
				Sleep(5);
				if (m_Protocol.readReg(0x11) == 0)
				{
					break;
				}
			}
			else
			{
				Sleep(100);
				
				// The time-out exit sits only in the busy branch. A final round where bit 7 is
				// clear but 0x11 is non-zero leaves the loop normally and goes on to read data.
				if (iTimeOut == 99)
				{
					iResult = FT_Comm._WriteReg(0x11, 0x00);
					if (iResult != 0)
					{
						TestResultInfo("\r\nRestore Failed!\r\n");
						item.m_Result = FT_Item.RESULT_TYPE.NG;
						m_bTPTest |= 0x100000;
						TestResultInfo("");
						return;
					}
					TestResultInfo("\r\nTime Over!\r\n");
					item.m_Result = FT_Item.RESULT_TYPE.NG;
					m_bTPTest |= 0x100000;
					TestResultInfo("");
					return;
				}
			}
		}
		
		iLines = m_Protocol.getRowNum(FT_Comm.DATA_TYPE.RAWDATA);
		iCols = m_Protocol.getColNum(FT_Comm.DATA_TYPE.DEFAULT);
		iaRawData = new int[iLines][iCols];
		// Reads the noise frame as raw data before writing 0 to 0x11, so the data is taken while
		// the command register is still set.
		m_Protocol.getRawData(iaRawData);
		iResult = FT_Comm._WriteReg(0x11, 0x00);
		if (iResult != 0)
		{
			TestResultInfo("\r\nRestore Failed!\r\n");
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x100000;
			TestResultInfo("");
			return;
		}

		// Register 0x13 supplies the frame count used for mode 1. A value of 0 or less becomes 1,
		// so the division below never divides by zero.
		iFrameCount = m_Protocol.readReg(0x13);
		if (iFrameCount <= 0)
			iFrameCount = 1;

		iResult = FT_Comm._WriteReg(0x06, 0x00);
		if (iResult != 0)
		{
			TestResultInfo("\r\nWrite Reg Failed!\r\n");
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x100000;
			TestResultInfo("");
			return;
		}

		fData = new float[iLines][iCols];
		// Mode 0 takes the raw values as they are.
		if (m_Config.g_stCfg_FT8716U_BasicThreshold.LCDNoiseTest_NoiseMode == 0)
		{
			for (int i = 0; i < iLines; i++)
				for (int j = 0; j < iCols; j++)
					fData[i][j] = iaRawData[i][j];
		}
		// Mode 1 takes the square root of value per frame, for example 400 over 4 frames gives
		// sqrt(100) = 10. Any other mode leaves fData at zeros.
		if (m_Config.g_stCfg_FT8716U_BasicThreshold.LCDNoiseTest_NoiseMode == 1)
		{
			for (int i = 0; i < iLines; i++)
				for (int j = 0; j < iCols; j++)
					fData[i][j] = (float) (Math.sqrt((float)iaRawData[i][j]/iFrameCount));
		}
		
		// The two threshold registers 0x80 and 0x82 are read in work mode, and the code then
		// returns to factory mode with a 500 ms settle.
		m_Protocol.enterWork();
		Sleep(100);
		int iTPKRawRatio = m_Protocol.readReg(0x80);
		int iTPKFFormat = m_Protocol.readReg(0x82);
		iResult = m_Protocol.enterFactory();
		Sleep(500);

		// Threshold = Coefficient * ratio * 32 / 100 in integer math, for example 50 * 100 * 32 /
		// 100 = 1600.
		int iThreshold = m_Config.g_stCfg_FT8716U_BasicThreshold.LCDNoiseTest_Coefficient * iTPKRawRatio * 32 / 100;
		item.tableInfo = item.newTableInfo();
		item.tableInfo.iRowNum = iLines;
		item.tableInfo.iColNum = iCols;
		item.tableInfo.tableLable = "LCDNoise";
		strError += "\r\n";
		for (int i = 0; i < iLines; i++)
		{
			strText += "\r\n";
			strLog += "\r\n";
			for (int j = 0; j < iCols; j++)
			{
				item.tableInfo.m_iColorData[i][j] = new ColorText(String.format("", fData[i][j]),0);
				if (0 == m_Config.m_bInvalidNode[i][j])
				{
					strText += "    / ";
					strLog += String.format("", "/");
					
					item.tableInfo.m_iColorData[i][j].strText = "/";
				}
				else if (i < m_iTxNum || j < m_iKeyNum)
				{
					strText += fData[i][j] + ", ";
					strLog += String.format("", fData[i][j]);
					
					// Only the last row switches to the threshold built from register 0x82 instead
					// of 0x80.
					if (i == (iLines - 1))
					{
						iThreshold = m_Config.g_stCfg_FT8716U_BasicThreshold.LCDNoiseTest_Coefficient * iTPKFFormat * 32 / 100;
					}

					if ((float) iThreshold < fData[i][j] || fData[i][j] < (float)0)
					{
						bCheck = false;
						strError += String.format("Point(%d, %d ): %.2f \r\n", i+1, j+1, fData[i][j]);
						
						item.tableInfo.m_iColorData[i][j].iColor = 6;
					}
				}
				else
				{
					item.tableInfo.m_iColorData[i][j].strText = "";
				}
			}
		}

		ft_frame.m_strLogText = strText;
		ft_frame.m_iLine = m_iTxNum;
		ft_frame.m_iColumn = m_iRxNum;
		
		item.m_DataTable.add(item.tableInfo);
		
		TestResultInfo(strLog);
		TestResultInfo(strError);
		if (bCheck)
		{
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//LCD Noise Test is PASS!");
		}
		else
		{
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x100000;
			TestResultInfo("");
		}
		// Writes 0 to register 0x06 again on the normal exit. The early returns after the first
		// 0x06 write skip this.
		FT_Comm._WriteReg(0x06, 0x00);
	}

	/**
	 * Saves registers 0x31 and 0x32 (only when their K1/K2 flags are set), 0x21 and 0x20, then
	 * writes test values to them. It waits for 0x0E to clear, calibrates, reads CB data and checks
	 * it against OpenTest_CBMin to 200. It then writes the saved values back and calibrates again.
	 * Failure sets bit 0x4, as CB_Test does.
	 */
	protected void TestItem_OpenTest(FT_Item item)
	{
		boolean bCheck = true;
		
		char [] buf_PrevMethod2 = {0xFF}; 
		char [] buf_PrevMethod1 = {0xFF}; 
		char [] buf_TimeDividerK1 = {0xFF};
		char [] buf_TimeDividerK2 = {0xFF};
		int iRows = m_Protocol.getRowNum(FT_Comm.DATA_TYPE.RAWDATA);
		int iCols = m_Protocol.getColNum(FT_Comm.DATA_TYPE.DEFAULT);
		int[][] iTestResult = new int[iRows][iCols];
		
		item.tableInfo = item.newTableInfo();
		item.tableInfo.iRowNum = m_iTxNum;
		item.tableInfo.iColNum = m_iRxNum;
		item.tableInfo.tableLable = "Open Test";
		
		try
		{
			int iResult = 0;
			int iTimeOut = 0;
			TestResultInfo("\r\n\r\n==============================Test Item: --------  Open Test\r\n\r\n");
			m_Protocol.enterFactory();

			BitWise bt = new BitWise();

			char [] buf_KeyBitVal = {0};
			// Register 0xFC's value feeds BitWise. BitWise decides below whether the analysis uses
			// the detected key count or the configured total.
			iResult = FT_Comm._ReadReg(0xFC, buf_KeyBitVal);
			bt.SetKeyBitVal(buf_KeyBitVal[0]);

			Sleep(50);
			if (iResult != 0)
			{
				TestResultInfo("\r\n//=========  Enter Factory Failed!");
				throw new Exception("\"\\r\\n//=========  Enter Factory Failed!\"");
			}
			
			// For K1 and K2, each register is saved before the configured threshold replaces it,
			// and the restore writes near the end use the saved value.
			if (m_Config.g_stCfg_FT8716U_BasicThreshold.OpenTest_Check_K1)
			{
				iResult = FT_Comm._ReadReg(0x31, buf_TimeDividerK1);
				if (iResult != 0)
				{
					TestResultInfo("\r\n//=========  Read Reg Failed!");
					throw new Exception("\r\n//=========  Read Reg Failed!");
				}
				iResult = FT_Comm._WriteReg(0x31, m_Config.g_stCfg_FT8716U_BasicThreshold.OpenTest_K1Threshold);
				Sleep(50);
				if (iResult != 0)
				{
					TestResultInfo("\r\n//=========  Write Reg Failed!");
					throw new Exception("\r\n//=========  Write Reg Failed!");
				}
			}

			if (m_Config.g_stCfg_FT8716U_BasicThreshold.OpenTest_Check_K2)
			{
				iResult = FT_Comm._ReadReg(0x32, buf_TimeDividerK2);
				if (iResult != 0)
				{
					TestResultInfo("\r\n//=========  Read Reg Failed!");
					throw new Exception("\r\n//=========  Read Reg Failed!");
				}
				iResult = FT_Comm._WriteReg(0x32, m_Config.g_stCfg_FT8716U_BasicThreshold.OpenTest_K2Threshold);
				Sleep(50);
				if (iResult != 0)
				{
					TestResultInfo("\r\n//=========  Write Reg Failed!");
					throw new Exception("\r\n//=========  Write Reg Failed!");
				}
			}

			// Register 0x21 and register 0x20 are each saved and then set to 3 and 2. They are
			// written back later in the reverse order.
			iResult = FT_Comm._ReadReg(0x21, buf_PrevMethod1);
			if (iResult != 0)
			{
				TestResultInfo("\r\n//=========  Read Reg Failed!");
				throw new Exception("\r\n//=========  Read Reg Failed!");
			}
			iResult = FT_Comm._WriteReg(0x21, 0x03);
			
			Sleep(10);
			if (iResult != 0)
			{
				TestResultInfo("\r\n//=========  Write Reg Failed!");
				throw new Exception("\r\n//=========  Write Reg Failed!");
			}

			iResult = FT_Comm._ReadReg(0x20, buf_PrevMethod2);
			if (iResult != 0)
			{
				TestResultInfo("\r\n//=========  Read Reg Failed!");
				throw new Exception("\r\n//=========  Read Reg Failed!");
			}
			iResult = FT_Comm._WriteReg(0x20, 0x02);

			Sleep(40);
			if (iResult != 0)
			{
				TestResultInfo("\r\n//=========  Write Reg Failed!");
				throw new Exception("\r\n//=========  Write Reg Failed!");
			}

			// Polls register 0x0E up to 500 times, 5 ms apart, roughly 2.5 s, until it reads 0.
			iTimeOut = 500;
			while (iTimeOut > 0)
			{
				iTimeOut--;
				iResult = m_Protocol.readReg(0x0E);
				if (iResult == 0)
				{
					break;
				}
				Sleep(5);
			}
			if (iTimeOut == 0)
			{
				TestResultInfo("\r\n//=========  Check 0x0e value filed!");
				throw new Exception("\r\n//=========  Check 0x0e value filed!");
			}
			
			char[] bReCorrecion = {0};
			// The returned code decides failure. The flag ChipClb writes into bReCorrecion is not
			// checked here.
			iResult = ChipClb(bReCorrecion);
			if(iResult != 0)
			{
				TestResultInfo("\r\n//========= auto clb Failed!");
				throw new Exception("\r\n//========= auto clb Failed!");
			}

			// Only the Tx by Rx part of the CB data is copied into the table below.
			m_Protocol.GetCiCb(iTestResult);

			for(int row = 0; row < m_iTxNum; row++)
			{
				for(int col = 0; col < m_iRxNum; col++)
				{
					item.tableInfo.m_iColorData[row][col] = new ColorText(iTestResult[row][col] + "", 0);
				}
			}
			
			Vector<NodeVal> vErrorNodes = new Vector<FT_Test.NodeVal>();
			String[] strLog = {"\r\n"};
			// The key count is the detected one when the low nibble of register 0xFC is 1,
			// otherwise KeyNumTotal from the config.
			AnalyzeInfoIncell Info = new AnalyzeInfoIncell(m_iTxNum, 
					m_iRxNum, 
					bt.IsKeyAutoFit() ? m_iKeyNum : m_Config.KeyNumTotal, 
					false);
			{
				// Limit tables are a fixed 80 by 80. Every min cell holds OpenTest_CBMin and every
				// max cell holds 200.
				int[][] iMin = new int[80][80];
				int[][] iMax = new int[80][80];
				ArrayFillWithVal(iMin, m_Config.g_stCfg_FT8716U_BasicThreshold.OpenTest_CBMin);
				ArrayFillWithVal(iMax, 200);
				bCheck = AnalyzeTestResultInCell(iTestResult, iMin, iMax, m_Config.m_bInvalidNode, 
						Info, strLog, vErrorNodes, false);
			}
			
			TestResultInfo(strLog[0]);
			for(int i = 0; i < vErrorNodes.size(); i++)
			{
				item.tableInfo.m_iColorData[vErrorNodes.get(i).iRow][vErrorNodes.get(i).iCol].iColor = 6;
			}
			if(!bCheck)
			{
				PrintNodeValue(vErrorNodes, "\r\n//========= Out of Threshold in Open Test: \r\n");
			}

			// Writes the saved register values back. A throw anywhere above jumps straight to the
			// catch, so these writes do not happen for that run.
			iResult = FT_Comm._WriteReg(0x20, buf_PrevMethod2[0]);
			Sleep(10);
			if (iResult != 0)
			{
				TestResultInfo("\r\n//=========  Write Reg Failed!");
				throw new Exception("\r\n//=========  Write Reg Failed!");
			}
			iResult = FT_Comm._WriteReg(0x21, buf_PrevMethod1[0]);
			Sleep(40);
			if (iResult != 0)
			{
				TestResultInfo("\r\n//=========  Write Reg Failed!");
				throw new Exception("\r\n//=========  Write Reg Failed!");
			}
			if (m_Config.g_stCfg_FT8716U_BasicThreshold.OpenTest_Check_K1)
			{
				iResult = FT_Comm._WriteReg(0x31, buf_TimeDividerK1[0]);
				Sleep(10);
				if (iResult != 0)
				{
					TestResultInfo("\r\n//=========  Write Reg Failed!");
					bCheck = false;
				}
			}
			if (m_Config.g_stCfg_FT8716U_BasicThreshold.OpenTest_Check_K2)
			{
				iResult = FT_Comm._WriteReg(0x32, buf_TimeDividerK2[0]);
				Sleep(10);
				if (iResult != 0)
				{
					TestResultInfo("\r\n//=========  Write Reg Failed!");
					bCheck = false;
				}
			}
			// Calibrates again after the restores, with the flag preset to 0xFF.
			bReCorrecion[0] = (char) 0xFF;
			iResult = ChipClb(bReCorrecion);
			if(iResult != 0)
			{
				TestResultInfo("\r\n//========= auto clb Failed!");
				throw new Exception("\r\n//========= auto clb Failed!");
			}
		}
		catch (Exception e)
		{
			// Any exception in the sequence only marks the test NG. The message was already logged
			// before each throw.
			bCheck = false;
		}

		item.m_DataTable.add(item.tableInfo);
		
		if(bCheck)
		{
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("");
		}
		else
		{
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			// Bit 0x4 is also CB_Test's failure bit.
			m_bTPTest |= 4;
			TestResultInfo("");
		}
	}
	
	/**
	 * Starts a calibration by writing 0x04 to register 0x04, then polls that register every 200
	 * ms, up to 50 times (about 10 s), for 0x02. fRetClbErrValue[0] becomes 1 on success and 0
	 * when every poll misses. The return is the last read/write status, so a time-out with good
	 * reads still returns 0.
	 */
	public int ChipClb(char[] fRetClbErrValue)
	{
		int iRet = 0;
		char buf[] = new char[1];
		
		m_Protocol.enterFactory();
		Sleep(10);
		iRet = FT_Comm._WriteReg(0x04, 0x04);
		if(iRet != 0)
		{
			return iRet;
		}

		// poll the calibration status register until it reports 0x02
		int c = 50;
		// The post-decrement runs the body 50 times. A break keeps c at 0 or above, while
		// finishing all 50 rounds leaves c at -1.
		while(c-- > 0)
		{
			Sleep(200);
			iRet = FT_Comm._ReadReg(0x04, buf);
			if (iRet != 0)
			{
				break;
			}

			if (buf[0] == 0x02)
			{
				Sleep(10);
				fRetClbErrValue[0] = 1;
				break;
			}
		}

		// c is below zero only when all 50 polls ran without seeing 0x02 and without a read error.
		if(c < 0)
		{
			fRetClbErrValue[0] = 0;
		}

		// A non-zero value means the start write or a read failed. A time-out alone is reported
		// only through the flag.
		return iRet;
	}
	
	/**
	 * Checks CB data in three optional ways: the min/max ratio over valid nodes, neighbour
	 * differences along each row (CHX), and neighbour differences down each column (CHY). Each
	 * enabled check adds its own table or header, and any failure sets bit 0x200000.
	 */
	protected void CB_Uniformity_Test(FT_Item item)
	{
		TestResultInfo("\r\n\r\n==============================Test Item: -------- CB Uniformity Test \r\n\r\n");

		int iRows = m_Protocol.getRowNum(FT_Comm.DATA_TYPE.RAWDATA);
		int iCols = m_Protocol.getColNum(FT_Comm.DATA_TYPE.DEFAULT);
		int[][] iCbData = new int[iRows][iCols];
		item.m_FrameList.clear();
		FT_Frame ft_frame = new FT_Frame(13, 
				"CB Uniformity Test", FT_Frame.FRAME_TYPE.DEFAULT, 1);
		item.m_FrameList.add(ft_frame);
		boolean bCheck = true;
		
		int iMinVal, iMaxVal;
        int iCBValue;
        int iLiner;
        int iMinMax;
        
        // Holds one linearity percentage per node. Cells that are never computed stay 0.
        int [][]iaLiner = new int[m_iTxNum][];
        for(int i = 0; i < iaLiner.length; i++)
        {
        	iaLiner[i] = new int[m_iRxNum];
        }
        
        TestResultInfo("\r\n\r\n========= Out of Threshold in CB Uniformity Test: CBUniformityTest_Check_CHX = " + 
		m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_CHX + 
		",CBUniformityTest_CHX_Hole = " + m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_CHX_Hole + 
		"\r\nCBUniformityTest_Check_CHY = " + m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_CHY + 
		",CBUniformityTest_CHY_Hole = " + m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_CHY_Hole + 
		"\r\nCBUniformityTest_Check_MinMax = " + m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_MinMax + 
		",CBUniformityTest_MinMax_Hole = " + m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_MinMax_Hole + 
		"\r\n\r\n");
		m_Protocol.GetCiCb(iCbData);
		
		String strLog = "";
		
		for (int i = 0; i < m_iTxNum; i++) 
		{
			strLog += "\r\n";
			for (int j = 0; j < iCols; j++) 
			{
				strLog += String.format("", iCbData[i][j]);
				// Nodes marked 0 or 2 in the invalid-node map are excluded from every uniformity
				// calculation.
				if(0 == m_Config.m_bInvalidNode[i][j])
					strLog += String.format("", "/");
				if(2 == m_Config.m_bInvalidNode[i][j])
					strLog += String.format("", "/");
			}
		}
		TestResultInfo(strLog);		
		
		if(m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_MinMax)
		{
			TestResultInfo("\r\n========Check Min/Max \r\n");
			ColorText[] header = new ColorText[7];
			// Starts min and max at opposite extremes. If every node is excluded they stay there,
			// and max is then forced to 1, giving 65535*100 = 6553500.
			iMinVal = 65535;
	        iMaxVal = -65535; 
			for (int i = 0; i < m_iTxNum; i++) 
			{
				for (int j = 0; j < m_iRxNum; j++) 
				{
					if(0 == m_Config.m_bInvalidNode[i][j] || 2 == m_Config.m_bInvalidNode[i][j])
						continue;
					
					iMinVal = Math.min(iMinVal, iCbData[i][j]);
					iMaxVal = Math.max(iMaxVal, iCbData[i][j]);
				}
			}
			
			// A maximum of zero or less becomes 1, so the division cannot fail.
			if(iMaxVal <= 0)
				iMaxVal = 1;
			// Ratio as a percentage, for example min 300 and max 400 give 30000/400 = 75. The
			// check fails when this is below MinMax_Hole.
			iMinMax = ( (Math.abs(iMinVal) * 100) / (Math.abs(iMaxVal)));
			strLog = String.format("\r\n Min: %d, Max: %d, " + " Get Value of Min/Max: %d", iMinVal, iMaxVal, iMinMax);
			header[0] = new ColorText("========Check Min/Max", 0);
			header[1] = new ColorText(String.format("Min: %d, Max: %d", iMinVal, iMaxVal), 0);
			header[2] = new ColorText("Get Value of Min/Max:", 0);
			header[3] = new ColorText("" + iMinMax, 1);
			header[4] = new ColorText("Set Value of Min/Max:", 0);
			header[5] = new ColorText("" + m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_MinMax_Hole,1);
			header[6] = new ColorText("//Check Min/Max Pass!", 1);
			
			String strResult;
			if(iMinMax < m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_MinMax_Hole)
			{
				bCheck = false;
				strResult = "\r\n" + String.format("MinMax(%d) Out Of(<) Seting Range(%d)", 
						iMinMax, m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_MinMax_Hole);

				header[3].iColor = 6;
				header[6] = new ColorText("//Check Min/Max NG!", 6);
			}else{
				strResult = "\r\n";
			}
			item.m_DataText.add(header);
			TestResultInfo(strLog);
			TestResultInfo(strResult);
		}
		
		// For CHX, each node is compared with its left neighbour, so column 0 has no value and is
		// shown as "/".
		if(m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_CHX)
		{
			TestResultInfo("\r\n========Check CHX Linearity \r\n");

			item.tableInfo = item.newTableInfo();
			item.tableInfo.iRowNum = m_iTxNum;
			item.tableInfo.iColNum = m_iRxNum;
			item.tableInfo.tableLable = "CHXLinearity";
			item.tableInfo.m_iColorText = new ColorText[3];
			item.tableInfo.m_iColorText[0] = new ColorText("\r\n\r\n========Check CHX Linearity", 0);
			item.tableInfo.m_iColorText[1] = null;
			item.tableInfo.m_iColorText[2] = new ColorText("//Check CHX Linearity PASS!", 1);
			
			for(int x = 0; x < m_iTxNum; x++)
			{
				for(int y = 1; y < m_iRxNum; y++)
				{
					if(0 == m_Config.m_bInvalidNode[x][y] || 2 == m_Config.m_bInvalidNode[x][y])
						continue;
					if(0 == m_Config.m_bInvalidNode[x][y - 1] || 2 == m_Config.m_bInvalidNode[x][y - 1])
						continue;
					
					// Percentage difference against the larger magnitude, for example 300 and 270
					// give 30*100/300 = 10.
					iCBValue = Math.abs(iCbData[x][y] - iCbData[x][y - 1]);
					iLiner = Math.max(Math.abs(iCbData[x][y]),Math.abs(iCbData[x][y - 1]));
					if (iLiner <= 0)
						iLiner = 1;
					iaLiner[x][y] = (iCBValue * 100) / iLiner;
				}
			}
			
			strLog = "";
			String  strError = "";
			for(int x = 0; x < m_iTxNum; x++)
			{
				for(int y = 0; y < m_iRxNum; y++)
				{
					item.tableInfo.m_iColorData[x][y] = new ColorText("" + iaLiner[x][y],0);
					// Only map value 0 is shown as "/". Nodes marked 2 keep their value of 0 and
					// still go through the threshold compare.
					if(y == 0)
					{
						item.tableInfo.m_iColorData[x][y].strText = "/";
						strLog += String.format("", "/");
					}else if(0 == m_Config.m_bInvalidNode[x][y]){
						item.tableInfo.m_iColorData[x][y].strText = "/";
						strLog += String.format("", "/");
					}else{
						strLog += String.format("", iaLiner[x][y]);
						
						// A node fails when its percentage exceeds the per-node CHX limit. The
						// first failure also switches the table footer to NG.
						if(iaLiner[x][y] > m_Config.g_stCfg_Incell_DetailThreshold.CBUniformityTest_CHX_Linearity[x][y])
						{
							strError += String.format("ErrorPoint[%d][%d]:%d\r\n", x, y, iaLiner[x][y]);
							
							bCheck = false;
							item.tableInfo.m_iColorData[x][y].iColor = 6;
							item.tableInfo.m_iColorText[2] = new ColorText("//Check CHX Linearity NG!",6);
						}
					}
				}
				strLog += "\r\n";
			}
			
			item.m_DataTable.add(item.tableInfo);
			TestResultInfo(strLog);
			TestResultInfo(strError);
		}
		
		if(m_Config.g_stCfg_FT8716U_BasicThreshold.CBUniformityTest_Check_CHY)
		{
			TestResultInfo("\r\n=========Check CHY Linearity \r\n");
			item.tableInfo = item.newTableInfo();
			item.tableInfo.iRowNum = m_iTxNum;
			item.tableInfo.iColNum = m_iRxNum;
			item.tableInfo.tableLable = "CHYLinearity";
			item.tableInfo.m_iColorText = new ColorText[3];
			item.tableInfo.m_iColorText[0] = new ColorText("\r\n\r\n========Check CHY Linearity", 0);
			item.tableInfo.m_iColorText[1] = null;
			item.tableInfo.m_iColorText[2] = new ColorText("//Check CHY Linearity PASS!", 1);
			
			iaLiner = new int[m_iTxNum][];
			for(int i = 0; i < iaLiner.length; i++)
			{
				iaLiner[i] = new int[m_iRxNum];
			}
			
			// For CHY, each node is compared with the node in the row above, so row 0 has no
			// value. The array is rebuilt first so no CHX values carry over.
			for(int x = 1; x < m_iTxNum; x++)
			{
				for(int y = 0; y < m_iRxNum; y++)
				{
					if(0 == m_Config.m_bInvalidNode[x][y] || 2 == m_Config.m_bInvalidNode[x][y])
						continue;
					if(0 == m_Config.m_bInvalidNode[x - 1][y] || 2 == m_Config.m_bInvalidNode[x - 1][y])
						continue;
					
					iCBValue = Math.abs(iCbData[x][y] - iCbData[x - 1][y]);
					iLiner = Math.max(Math.abs(iCbData[x][y]),Math.abs(iCbData[x - 1][y]));
					if(iLiner <= 0)
						iLiner = 1;
					iaLiner[x][y] = (iCBValue * 100) / iLiner;
				}
			}
			
			strLog = "";
			for(int x = 0; x < m_iTxNum; x++)
			{
				for(int y = 0; y < m_iRxNum; y++)
				{
					item.tableInfo.m_iColorData[x][y] = new ColorText("" + iaLiner[x][y],0);
					if(x == 0)
					{
						item.tableInfo.m_iColorData[x][y].strText = "/";
						strLog += String.format("", "/");
					}else if(0 == m_Config.m_bInvalidNode[x][y]){
						item.tableInfo.m_iColorData[x][y].strText = "/";
						strLog += String.format("", "/");
					}else{
						strLog += String.format("", iaLiner[x][y]);
						
						if(iaLiner[x][y] > m_Config.g_stCfg_Incell_DetailThreshold.CBUniformityTest_CHY_Linearity[x][y])
						{
							// CHY error lines are appended to the same log text as the values, not
							// to a separate error string.
							strLog += String.format("ErrorPoint[%d][%d]:%d", x, y, iaLiner[x][y]);
							
							bCheck = false;
							item.tableInfo.m_iColorData[x][y].iColor = 6;
							item.tableInfo.m_iColorText[2] = new ColorText("//Check CHY Linearity NG!",6);
						}
					}
				}
				strLog += "\r\n";
			}
			
			item.m_DataTable.add(item.tableInfo);
			TestResultInfo(strLog);
			TestResultInfo("");
		}
		if(bCheck)
		{
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//CB Uniformity Test is PASS!");
		}else{
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x200000;
			TestResultInfo("\r\n\r\n//CB Uniformity Test is NG!");
		}
	}
	
	/**
	 * Saves register 0x31, sets it to the key-short K1 value, waits for register 0x0E and then for
	 * 0x2F after starting a scan with 0x2E. It reads one CB value per key, restores 0x31 and
	 * recalibrates. Any key above KEYShortTest_CB_Max, or any exception, sets bit 0x2000000.
	 */
	protected void Key_Short_Test(FT_Item item)
	{
		TestResultInfo("\r\n\r\n==============================Test Item: -------- Key Short Test\r\n");
		String strLog = "";
		String strError = "\r\n\r\n";
		boolean bCheck = false;
		FT_Frame ft_frame = new FT_Frame(
				17, 
				"Key Short Test", 
				FT_Frame.FRAME_TYPE.DEFAULT, 
				1);
		
		item.m_FrameList.add(ft_frame);
		
		char [] bReCorrecion = new char[1];
		char [] data = {0xFF};
		try
		{
			// The saved value is restored after the CB read. An exception before that point skips
			// the restore.
			FT_Comm._ReadReg(0x31, data);
			int iResult = FT_Comm._WriteReg(0x31, m_Config.g_stCfg_FT8716U_BasicThreshold.KEYShortTest_K1_Value);
			if(0 != iResult)
			{
				throw new Exception("Write Reg 0x31 Failed!");
			}
			// Reads register 14 (0x0E) up to six times, 100 ms apart. If it is still non-zero on
			// the sixth read, the test throws.
			for (int i = 0; i < 6 && m_Protocol.readReg(14) != 0; i++)
			{
				Sleep(100);
				if (i == 5)
				{
					throw new Exception("Check 0x0e value Failed!");
				}
			}
			// Writing 1 to 0x2E starts the scan. Register 0x2F is then polled up to 20 times, 20
			// ms apart, for 0.
			FT_Comm._WriteReg(0x2E, 0x01);
			for (int i = 0; i < 20; i++)
			{
				Sleep(20);
				if (m_Protocol.readReg(0x2f) == 0)
				{
					break;
				}
				if (i == 19)
				{
					throw new Exception("Check 0x2f value Failed!");
				}
			}
			
			// Sized by the key count read at start, so a panel with no keys checks nothing and
			// passes this loop.
			int[] kCBData = new int[m_iKeyNum];
			GetKeyCB(kCBData);
			int kCBMax = m_Config.g_stCfg_FT8716U_BasicThreshold.KEYShortTest_CB_Max;
			bCheck = true;
			for (int i = 0; i < m_iKeyNum; i++)
			{
				strLog += String.format("", kCBData[i]);
				if (kCBData[i] > kCBMax)
				{
					strError += "ErrorPoint[" + (i + 1) + "]: " + String.format("", kCBData[i]) + "\r\n";
					bCheck = false;
				}
			}
			// Writes the saved value back before calibration, so ChipClb runs with the original
			// 0x31 setting.
			iResult = FT_Comm._WriteReg(0x31, data[0]);
			if(0 != iResult)
			{
				throw new Exception("Write Reg 0x31 Failed!");
			}
			iResult = ChipClb(bReCorrecion);
			if(iResult != 0)
			{
				throw new Exception("Auto clb Failed!");
			}
		}catch (Exception e)
		{
			TestResultInfo("\r\n" + e.getMessage() + "\r\n");
			bCheck = false;
		}
		
		TestResultInfo(strLog);
		TestResultInfo(strError);
		
		if (bCheck)
		{
			item.m_Result = FT_Item.RESULT_TYPE.Pass;
			TestResultInfo("\r\n\r\n//Key Short Test is PASS!");
		}
		else
		{
			item.m_Result = FT_Item.RESULT_TYPE.NG;
			m_bTPTest |= 0x2000000;
			TestResultInfo("\r\n\r\n//Key Short Test is NG!");
		}
	}
	
	
    /**
     * Fills iaCounter with one CB value per key read from register 0x6E, after writing the node
     * count to registers 0x18 and 0x19. It always returns 1. If factory-mode entry fails, the
     * array is left unchanged.
     */
    public int GetKeyCB(int[] iaCounter)
    {
		int iBtnBitNum = 0;
		char [] uRegAddr = new char[1];
		uRegAddr[0] = 0x6E;
		char [] pReadData = null;

		if(0 == m_Protocol.enterFactory())
		{
			iBtnBitNum = readReg(0x0B);
			// Splits the node count into high and low bytes, for example 18*32 = 576 becomes 0x02
			// and 0x40.
			writeReg(0x18, ((m_iTxNum * m_iRxNum) >> 8) & 0xff);
			writeReg(0x19, (m_iTxNum * m_iRxNum) & 0xff);
			
			FT_ConstData.ft_sleep(1);

			// Register 0x0B selects the width: 1 means two bytes per key, anything else means one
			// byte per key.
			if (1 == iBtnBitNum)
			{
				pReadData = new char[m_iKeyNum * 2];
				FT_Comm._ReadIIC(uRegAddr, 1, pReadData, m_iKeyNum * 2);
				for (int i = 0; i < m_iKeyNum; i++)
				{
					// Builds each value big-endian from two bytes, for example 0x01 and 0x2C give
					// 300.
					iaCounter[i] = (pReadData[i * 2] << 8) + pReadData[i * 2 + 1];
				}
			}
			else
			{
				pReadData = new char[m_iKeyNum];
				FT_Comm._ReadIIC(uRegAddr, 1, pReadData, m_iKeyNum);
				for (int i = 0; i < m_iKeyNum; i++)
				{
					iaCounter[i] = pReadData[i];
				}
			}
		}
		// The fixed return carries no status, so callers cannot tell a failed factory entry from a
		// successful read.
		return 1;
    }
    
    /**
     * Holds the value of register 0xFC and answers whether its low nibble selects automatic key
     * fitting.
     */
    class BitWise
    {
        private char localbitWise;

        void SetKeyBitVal(char value)
        {
            localbitWise = value;
        }

        boolean IsKeyAutoFit()
        {
            // Masks to the low four bits, so 0x31 and 0x01 both count as auto-fit, while 0x10 does
            // not.
            char kit =  (char)(localbitWise & 0x0F);
            if(kit == 0x01) {return true;} else {return false;}
        }
    }
}
