/*
 * Holds the communication error messages, indexed by return code, and two helpers. One helper
 * sleeps without passing on interruption. The other reports the method, file and line of an
 * exception's top stack frame.
 */
package fts.jni.bridge;

/**
 * constants such as error code
 *
 */
public class FT_ConstData
{
	/**
	 * comm error code
	 */
	public static final String ErrorCode[] = {"Comm OK.",				//0
											  "Checksum Error!",		//1
											  "Invalid Command!",		//2
											  "Invalid Parameter!",		//3
											  "IIC Write Error!",		//4
											  "IIC Read Error!",		//5
											  "Write USB Error!",		//6
											  "Wait Response Timeout!",	//7
											  "Return Packet Error!",	//8
											  "No Device!",				//9
											  "Wait Write Timeout!",	//10
											  "Read USB Error!",		//11
											  "Comm Error!",			//12
											  "Allocate Buffer Error!",	//13
											  "Device Opened!",			//14
											  "Device Closed!",			//15
	                                   		};
	
	/**
	 * Catches every exception, so an interrupt ends the wait early without telling the caller.
	 */
	public static void ft_sleep(int msec)
	{
		try
		{
			Thread.currentThread().sleep(msec);
		}
		catch(Exception e){}
	}
	
	/**
	 * Returns the method, file name and line number as text. When the top frame is null it returns
	 * a single empty string instead, so callers should check the array length.
	 */
	public static String[] getStackTraceInfo(Exception e)
	{
		StackTraceElement traceElement = e.getStackTrace()[0];
		
		if (traceElement == null)
		{
			return new String[]{ "" };
		}
		
		String methodname = traceElement.getMethodName();
		String filename = traceElement.getFileName();
		final String lineNumber = traceElement.getLineNumber() + "";

        return new String[]{ methodname, filename, lineNumber };
    }

}
