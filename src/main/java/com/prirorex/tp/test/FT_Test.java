/*
 * Abstract base for touch-panel tests. It holds fixed 80x80 node grids, the parsed configuration,
 * the register protocol, the report and the list of test items. loadConfig reads the ini file and
 * then has the subclass build m_itemList through initTestItems. After a run, writeLog turns that
 * list into CSV rows. AnalyzeTestResultInCell checks a node grid against per-node limits and
 * collects the failing nodes. m_Protocol starts null, so register access and mode switches depend
 * on a subclass assigning it first.
 */
package com.prirorex.tp.test;

import android.os.Handler;
import android.os.Message;

import fts.jni.bridge.FT_Comm;
import fts.jni.bridge.FT_ConstData;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * <pre>
 *     desc   : 所有测试项的抽象类
 * </pre>
 */
public abstract class FT_Test {
	/**
	 * 节点无效值
	 */
	protected final int SHEILD_NODE = -1;

	/**
	 * 差值数据
	 */
	int[][] m_DifferData = new int[80][80];
	/**
	 * 屏蔽原始Raw数据
	 */
	int[][] m_RawData = new int[80][80];
	/**
	 * 屏蔽基线数据
	 */
	int[][] m_BaseData = new int[80][80];
	/**
	 * 屏蔽临时数据
	 */
	int[][] m_TempData = new int[80][80];
	/**
	 * 屏蔽噪声值数据
	 */
	float[][] m_NoiseData = new float[80][80];
	/**
	 * 屏蔽固件版本
	 */
	protected int m_fwVer = 0;
	/**
	 * 屏蔽项目代码
	 */
	protected int m_Vid = 0;
	/**
	 * 屏蔽测试读取Raw数据时计算噪声值时读取次数
	 */
	protected int getDataTimes = 3;
	/**
	 * Filled by loadConfig; writeLog takes the IC name and type code for the CSV header from its
	 * m_Interface.
	 */
	public FT_Config m_Config = new FT_Config();
	/**
	 * readReg, writeReg, switchFactoryMode and switchWorkMode all call through this without a null
	 * check.
	 */
	public FT_Comm m_Protocol = null;
	/**
	 * 生产日志有关, 从FT_Report中索引
	 */
	public FT_Report m_Log = null;
	/**
	 * 用于向UI发送消息的Handler
	 */
	protected Handler m_Handler = null;
	/**
	 * TP TEST STATE
	 */
	protected int m_bTPTest = -1;
	/**
	 * 所有Test项
	 */
	public List<FT_Item> m_itemList = new ArrayList<FT_Item>();

	/**
	 * 屏蔽行
	 */
	public int m_iTxNum = 0;
	/**
	 * 屏蔽列
	 */
	public int m_iRxNum = 0;
	/**
	 * 屏蔽虚键数
	 */
	public int m_iKeyNum = 0;
	/**
	 * Shares the value 0 with NODE_INVALID_TYPE; AnalyzeTestResultInCell compares against the
	 * literals 0, 2 and 3 rather than these constants.
	 */
	protected final int NODE_INVALID = 0x00;
	/**
	 * 无效或屏蔽,否定意义上的无效或屏蔽：
	 * 一般情况下对于物理上不存在的节点在JNI返回时置为无效，这个比较好理解
	 * 而对于ini配置文件中设置的无效节点NODE_INVALID_TYPE，需要注意比如基线值超出范围或者Cb位不为0的时候，我们也取无效值，这些在原则上应该属于有效节点，
	 * 为了analyze的实现上相对简单一些，对于该系列我们依然在初始化时作为无效节点忽略
	 */
	protected final int NODE_INVALID_TYPE = 0x00;
	/**
	 * 有效节点
	 */
	protected final int NODE_VALID_TYPE = 0x01;
	/**
	 * 按键
	 */
	protected final int NODE_KEY_TYPE = 0x02;
	/**
	 * ast测试项动态屏蔽的节点，在Akm(笔迹)测试项中使用
	 */
	protected final int NODE_AST_TYPE = 0x03;

	public boolean[] m_bCBLimiter = new boolean[4];

	/**
	 * Creating the report here gives createReport, closeReport and writeLog a non-null m_Log from
	 * the start.
	 */
	public FT_Test(){
		m_Log = new FT_Report();
	}

	/**
	 * release the device
	 */
	public abstract void releaseDevice();

	/**
	 * start the TP test
	 */
	public abstract int startTestTP() throws Exception;

	/**
	 * The String overload below forwards the interface, index, slave address and transfer byte
	 * count from the ini file here.
	 */
	public abstract boolean initDevice(int iInterface, int iIndex, int iSlaveAddr, int iRWByte);

	/**
	 * NULL
	 * NULL
	 * return void
	 * init all test item control
	 * 1.init m_itemList member
	 */
	protected abstract void initTestItems();
	/**
	 * NULL
	 * read an ini file
	 * return true at success, false otherwise
	 *
	 * @param strIniFile    :string
	 * @return : boolean
	 */
	public boolean loadConfig(String strIniFile){
		// When m_Config is null, nothing is read, initTestItems is not called, and the method
		// still returns true.
		if(m_Config != null){
			if (m_Config.InitIniRead(strIniFile) != true){
				return false;
			}
			// Parameters are read before initTestItems, so the items are built from the loaded
			// configuration.
			m_Config.GetTestParam();  //从ini配置读取测试用参数
			initTestItems();
		}
		return true;
	}


	/**
	 *  read interface settings from the ini file and init the device with them
	 * @param strIniFile :string ini file
	 * @return :boolean
	 */

	public boolean initDevice(String strIniFile){
		// A separate FT_Config is used, so m_Config and its test parameters are left as they are.
		FT_Config config = new FT_Config();
		config.InitIniRead(strIniFile);
		config.Load_Interface();
		config.Load_Terminal();
		// An m_iIICRWByte of 0 selects 8 bytes per transfer; any other value selects 126.
		return initDevice(config.m_iIICInterface, config.m_iIICIndex, config.m_Interface.Slave_Addr, (config.m_iIICRWByte==0)? 8:126);
	}

	/** 读取寄存器值    */
	public int readReg(int reg){
		return m_Protocol.readReg(reg);
	}

	/** 写寄存器的值 */
	public void writeReg(int reg, int value){
		m_Protocol.writeReg(reg, value);
	}


	//记录测试结果
	/**创建日志 */
	public boolean createReport(String strName, String strPath){
		return m_Log.createReport(strName, strPath);
	}

	/** 关闭日志  */
	public void closeReport(){
		m_Log.closeReport();
	}

	/** 触发生产日志写动作  */
	protected void writeLog(){
		// Total frame count over all items, written ahead of the per-frame header fields.
		int iFrameNum = 0;

		m_Log.writeLog(String.format("ECC, %d, %d, IC Name, %s, IC Code, %x,\r\n",
				0x55, 0xAA, m_Config.m_Interface.strICType, m_Config.m_Interface.IC_Type), FT_Report.LOG_TYPE.CSV);

		for (int i = 0; i < m_itemList.size(); i++){
			iFrameNum += m_itemList.get(i).m_FrameList.size();
		}

		// Each frame adds its item name, frame code, line and column counts, start position and
		// item code.
		String strLine = "TestItem Num, " + iFrameNum + ", ";
		// Positions start at 11 and advance by each frame's line count; frames of 10 and 5 lines
		// get positions 11 and 21.
		int iFramePos = 11;
		for (int i = 0; i < m_itemList.size(); i++){
			FT_Item Item = m_itemList.get(i);
			for (int j = 0; j < Item.m_FrameList.size(); j++){
				FT_Frame Frame = Item.m_FrameList.get(j);
				strLine += String.format("%s, %d, %d, %d, %d, %d, ",
						Item.m_strItemName, Frame.m_iFrameCode, Frame.m_iLine,
						Frame.m_iColumn, iFramePos, Frame.m_iItemCode);
				iFramePos += Frame.m_iLine;
			}
		}
		strLine += "\r\n";
		m_Log.writeLog(strLine, FT_Report.LOG_TYPE.CSV);

		// Only m_bTPTest == 0 reports Pass; any other value, including the initial -1, reports NG.
		strLine = "TestResult," + ((m_bTPTest == 0) ? "Pass" : "NG") + ", TestItem Num, " + m_itemList.size() + ", ";
		for (int i = 0; i < m_itemList.size(); i++){
			FT_Item Item = m_itemList.get(i);
			strLine += String.format("%s, %x, %s, %d, ",
					Item.m_strItemName, Item.m_iItemCode, Item.convertResult(), Item.m_Result.ordinal());
		}
		strLine += "\r\n";
		m_Log.writeLog(strLine, FT_Report.LOG_TYPE.CSV);

		// Six blank lines separate the summary rows from each frame's log text, which follows in
		// item and frame order.
		m_Log.writeLog("\r\n\r\n\r\n\r\n\r\n\r\n", FT_Report.LOG_TYPE.CSV);
		for (int i = 0; i < m_itemList.size(); i++){
			FT_Item Item = m_itemList.get(i);
			for (int j = 0; j < Item.m_FrameList.size(); j++){
				FT_Frame Frame = Item.m_FrameList.get(j);
				m_Log.writeLog(Frame.m_strLogText, FT_Report.LOG_TYPE.CSV);
			}
		}
	}

	/**
	 * 记录测试项名称、结果（pass或ng）等到TXT日志
	 *
	 * @param strInfo
	 */
	public void TestResultInfo(String strInfo){
		m_Log.writeLog(strInfo, FT_Report.LOG_TYPE.TXT);
	}

	public int TestItemCode(int mainCode, FT_Item.ITEM_TYPE subCode, int TestItemCode){
		// Packs mainCode above bit 16, the subCode ordinal into bits 8 to 15 and TestItemCode
		// below; 1, ordinal 2 and 3 give 0x010203.
		return (mainCode << 16) + (subCode.ordinal() << 8) + TestItemCode;
	}

	/**
	 * 向UI发送消息
	 *
	 * @param WParam :int message
	 */
	protected void SendMessage(int WParam){
		// With no handler set, the message is dropped.
		if (m_Handler != null){
			Message msg = new Message();  //实例化消息  
			msg.what = WParam;//消息标识
			m_Handler.sendMessage(msg);
		}
	}

	/**
	 * Switch to factory mode and repeat 6 times if needed.
	 *
	 */
	public void switchFactoryMode(){
		int bRet = 0;
		// Up to six attempts, with a 200 ms pause after each failed one; the last status is not
		// returned.
		for (int i = 0; i < 6; i++){
			bRet = m_Protocol.enterFactory();
			if (0 == bRet){
				break;
			}
			FT_ConstData.ft_sleep(200);
		}
	}

	/**
	 * Switch to work mode and repeat 6 times if needed.
	 */
	public void switchWorkMode(){
		// The pause comes before each attempt, so even a first-try success waits 200 ms.
		int bRet = 1;
		for (int i = 0; i < 6; i++){
			FT_ConstData.ft_sleep(200);
			bRet = m_Protocol.enterWork();
			if (0 == bRet){
				break;
			}
		}
	}

	/**
	 *  清空测试结果
	 */
	protected void clearTestResult(){
		// Frames are reset before their owning item; message 0 then tells the UI that the results
		// were cleared.
		FT_Item Item = null;
		for (int i = 0; i < m_itemList.size(); i++){
			Item = m_itemList.get(i);
			for (int k = 0; k < Item.m_FrameList.size(); k++){
				Item.m_FrameList.get(k).Init();
			}
			Item.Init();
		}
		SendMessage(0);
	}

	protected void Sleep(int iMs){
		FT_ConstData.ft_sleep(iMs);
	}

	/**
	 *给数组赋初值
	 * @param bArray
	 * @param iVal
	 */
	void ArrayFillWithVal(int[][] bArray, int iVal){
		// Uses each row's own length, so ragged arrays are filled completely.
		for (int i = 0; i < bArray.length; i++){
			for (int j = 0; j < bArray[i].length; j++){
				bArray[i][j] = iVal;
			}
		}
	}

	/*
	* 将节点值写入测试结果日志，返回节点数
	*/
	int PrintNodeValue(Vector <NodeVal> vNoeddeType, String strInfo){
		return PrintNodeValue(vNoeddeType, strInfo, 0);
	}

	/**
	 * Writes nothing and returns 0 for an empty vector; otherwise the return value equals the
	 * vector size.
	 */
	int PrintNodeValue(Vector <NodeVal> vNoeddeType, String strInfo, int iPrecise){
		if (vNoeddeType.isEmpty()){
			return 0;
		}

		String strLine = "";
		int ret = 0;

		String strTemp = "";
		NodeVal Node_Temp;

		for (int k = 0; k < vNoeddeType.size(); k++){
			Node_Temp = vNoeddeType.elementAt(k);
			ret++;

			// The format is built from iPrecise, so 0 prints whole numbers and 2 prints 12.35 for
			// 12.345.
			strTemp = String.format("%." + iPrecise + "f ", Node_Temp.Value);
			strLine += String.format("Point(%-2d, %-2d): %-9s\t", Node_Temp.iRow, Node_Temp.iCol, strTemp);
			// Breaks the line after every fourth node, so five nodes print as four on one line and
			// one on the next.
			if (ret % 4 == 0){
				strLine += "\r\n";
			}
		}

		if (ret > 0){
			strLine = strInfo + "\r\n" + strLine;
			strLine += "\r\n";

			TestResultInfo(strLine);
		}

		return ret;
	}

	/**
	 * Appends a text grid to strResultInfo[0] and adds each out-of-range node, 1-based, to
	 * vTestItem. It returns true only when vTestItem is empty afterwards, so the caller must pass
	 * it in empty.
	 */
	boolean AnalyzeTestResultInCell(int[][] iTestResult,
									int[][] iMin,
									int[][] iMax,
									int[][] iNodeType,
									AnalyzeInfoIncell infoIncell,
									String[] strResultInfo,
									Vector <NodeVal> vTestItem,
									boolean isCheckRawData){
		// There are iTxNum channel rows, plus one key row after them when bIncludeKey is set.
		int iStartKey = infoIncell.iTxNum;
		int iAllNodes = iStartKey;
		if (infoIncell.bIncludeKey){
			iAllNodes++;
		}

		String strLine = "";
		String strNode = "";
		int iZeroValueCount = 0;

		for (int iTX = 0; iTX < iAllNodes; iTX++){
			strLine += (iTX < iStartKey) ? String.format("Chx%02d:" + "\t", iTX + 1) : String.format("Key%-2s:" + "\t", "");
			for (int iRX = 0; iRX < infoIncell.iRxNum; iRX++){
				int iTypeNode = iNodeType[iTX][iRX];
				// Type 3 prints '*', and type 0, or a key node without bIncludeKey, prints '/'.
				// Neither is checked against the limits.
				if (3 == iTypeNode){
					strLine += String.format("%5s ", "*");//动态屏蔽节点
					continue;
				}else if (iTypeNode == 0 || (!infoIncell.bIncludeKey && 2 == iTypeNode)){
					strLine += String.format("%5s ", "/");//不需要判断屏蔽节点，不填值
					continue;
				}else{
					//只有自屏电容检验按键时会进入这个流程，所以就默认是全部打印出来就可以了
					if ((iTX < infoIncell.iTxNum) || (iRX < infoIncell.iKeyTotal))
					{
						// Counted for the all-zero check at the end; only nodes that are actually
						// checked are counted.
						if (0 == Math.abs(iTestResult[iTX][iRX])){
							iZeroValueCount++;
						}
						boolean bOut = false;
						// With bAbsCompare the absolute value is tested against the limits, else the
						// signed value; the signed value is recorded.
						if (infoIncell.bAbsCompare && (Math.abs(iTestResult[iTX][iRX]) < iMin[iTX][iRX] || Math.abs(iTestResult[iTX][iRX]) > iMax[iTX][iRX])){
							bOut = true;
							vTestItem.add(new NodeVal(iTX + 1, iRX + 1, iTestResult[iTX][iRX]));
						}else if (iTestResult[iTX][iRX] < iMin[iTX][iRX] || iTestResult[iTX][iRX] > iMax[iTX][iRX]){
							bOut = true;
							vTestItem.add(new NodeVal(iTX + 1, iRX + 1, iTestResult[iTX][iRX]));
						}

						strNode = String.format("%5d ", iTestResult[iTX][iRX]);
						if (!bOut){
							strLine += strNode;
						}else{
							// On a failing node, the pending text and the value are flushed into
							// the result; otherwise the text builds up and is appended after the
							// loop.
							strResultInfo[0] += strLine;
							strResultInfo[0] += strNode;
							strLine = "";
						}
					}
				}
			}
			strLine += "\r\n";
		}

		if (!strLine.isEmpty()){
			strResultInfo[0] += strLine;
		}

		// Fails with "All Data is 0." when the zero count reaches the node total; a 10x20 grid
		// without keys needs 200 zero nodes.
		if (isCheckRawData){
			if ((infoIncell.bIncludeKey && iZeroValueCount >= (infoIncell.iTxNum * infoIncell.iRxNum + infoIncell.iKeyTotal)) ||
					(!infoIncell.bIncludeKey && iZeroValueCount >= (infoIncell.iTxNum * infoIncell.iRxNum))){
				strResultInfo[0] += "\r\nAll Data is 0.\r\n";
				return false;
			}else{
				return vTestItem.isEmpty();
			}
		}else{
			return vTestItem.isEmpty();
		}
	}

	protected String getTime(){
		SimpleDateFormat format = new SimpleDateFormat("yy_MM_dd HH:mm:ss");
		Date curDate = new Date();
		String strDate = format.format(curDate);
		// Keeps everything from the first space, so the result is a leading space followed by
		// HH:mm:ss.
		return strDate.substring(strDate.indexOf(" "), strDate.length());
	}

	/**
	 * Grid size and comparison flags handed to the analysis.
	 */
	class AnalyzeInfo{
		int iTxNum;
		int iRxNum;
		boolean bIncludeKey;
		boolean bAbsCompare;

		public AnalyzeInfo(int iTx, int iRx, boolean bKey, boolean bAbs){
			iTxNum = iTx;
			iRxNum = iRx;
			bIncludeKey = bKey;
			bAbsCompare = bAbs;
		}
	}

	/**
	 * Always uses signed comparison (bAbs is false) and adds the number of key columns checked in
	 * the key row.
	 */
	class AnalyzeInfoIncell extends AnalyzeInfo{
		int iKeyTotal;

		AnalyzeInfoIncell(int iTx, int iRx, int iKeyNum, boolean bKey){
			super(iTx, iRx, bKey, false);
			iKeyTotal = iKeyNum;
		}
	}

	/**
	 * Row and column are stored 1-based, as AnalyzeTestResultInCell records them.
	 */
	class NodeVal{
		public int iRow;
		public int iCol;
		public double Value;

		NodeVal(int iR, int iC, double dValue){
			iRow = iR;
			iCol = iC;
			Value = dValue;
		}
	}

	/**
	 * Adds six ColorText entries: a heading, "Get" plus the title without " Test" (for example
	 * "Raw Data Test" gives "GetRaw Data"), the info, the matching "Set" entry, the ability name
	 * and the verdict. The info and verdict use code 1 on pass and 6 on fail.
	 */
	protected void setDetailTextShow(FT_Item item, String title, String info, String AbilityName,  boolean result)
	{
		ColorText[] textNode = new ColorText[6];
		textNode[0] = new ColorText("\r\n\r\n==============================Test Item: -------- " + title + " \r\n\r\n",0);
		textNode[1] = new ColorText("Get" + title.replace(" Test", ""),0);
		textNode[3] = new ColorText("Set" + title.replace(" Test", ""),0);

		textNode[4] = new ColorText(AbilityName,1);

		if(result){
			textNode[2] = new ColorText(info,1);
			textNode[5] = new ColorText("\r\n\r\n//" + title + "is Pass!",1);
		}
		else{
			textNode[2] = new ColorText(info,6);
			textNode[5] = new ColorText("\r\n\r\n//" + title + "is NG!",6);
		}

		item.m_DataText.add(textNode);
	}
}
