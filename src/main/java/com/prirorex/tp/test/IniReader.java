package com.prirorex.tp.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class IniReader{
	protected HashMap sections = new HashMap();
	private transient String currentSecion;
	private transient Properties current;

	public IniReader(String filename) throws IOException{
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		read(reader);
		reader.close();
	}

	protected void read(BufferedReader reader) throws IOException{
		String line;
		while ((line = reader.readLine()) != null){
			parseLine(line);
		}
		// The last section is only stored here, after input ends.
		sections.put(currentSecion, current);
	}

	protected void parseLine(String line){


		line=line.trim();
		if(line.startsWith("[")&&line.endsWith("]")){
			if(current!=null){
				sections.put(currentSecion, current);
			}
			// Section names keep their brackets; a repeated header replaces the earlier section.
			currentSecion=line;

			current=new Properties();
		}else {
			// Lines without '=', and lines before the first section, are ignored. The split is at the
			// first '=', so values may contain '='. For a repeated key, the last value wins.
			int i=line.indexOf('=');
			if(i==-1||current==null)
				return;
			String tag=line.substring(0, i).trim();
			String value=line.substring(i+1).trim();
			current.setProperty(tag, value);
		}
	}

	public String getValue(String section, String name) {
		// Brackets are added to match stored names; a missing section or key gives null.
		Properties p = (Properties) sections.get("["+section+"]");
		if(p == null){
			return null;
		}
		return p.getProperty(name);
	}
}
