/*
 * Defines ordered log severities, each with a numeric value and short name, and maps either one
 * back to its level, falling back to DEBUG when nothing matches.
 */
package ini.dcm.mediaplayer;

public enum LogLevel
{
	VERBOSE(2, "V"),
	EXTENDED_MEDIA_CODEC_DEBUG(3, "EXMD"),
	EXTENDED_DEBUG(4, "EXD"),
	DEBUG(5, "D"),
	INFO(6, "I"),
	WARN(7, "W"),
	ERROR(8, "E"),
	FATAL(9, "F"),
	SILENT(10, "S"), 
	;
	
	private int mValue;
	private String mShortName;
	
	LogLevel(int mValue, String mShortName)
	{
		this.mValue = mValue;
		this.mShortName = mShortName;
	}
	
	public static LogLevel fromShortName(String shortName)
	{
		// An unknown or null short name yields DEBUG, since equals(null) is false.
		LogLevel returnedLogLevel = DEBUG;
		
		for (LogLevel logLevel : LogLevel.values())
		{
			if (logLevel.mShortName.equals(shortName))
			{
				returnedLogLevel = logLevel;
				break;
			}
		}
		
		return returnedLogLevel;
	}
	
	public static LogLevel fromValue(int value)
	{
		// Values run from 2 to 10, so fromValue(1) or fromValue(11) returns DEBUG.
		LogLevel returnedLogLevel = DEBUG;
		
		for (LogLevel logLevel : LogLevel.values())
		{
			if (logLevel.mValue == value)
			{
				returnedLogLevel = logLevel;
				break;
			}
		}
		
		return returnedLogLevel;
	}
		
	public String getShortName()
	{
		return mShortName;
	}
	
	public int getValue()
	{
		return mValue;
	 }
 }
