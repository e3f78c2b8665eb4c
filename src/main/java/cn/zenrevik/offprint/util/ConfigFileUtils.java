/*
 * Keeps string settings in two places: the app's default SharedPreferences through AppSPUtils, and
 * an in-memory map mirrored to a hidden file in the DirUtils.CONFIG directory. getIns creates the
 * single instance on first call and loads the file into the map; save writes to both stores and
 * marks the settings changed. Loads prefer the preferences and fall back to the map, and onDestroy
 * writes the map back to the file only if save ran since startup.
 */
package cn.zenrevik.offprint.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置文件，数据同时保存到SharedPreferences和模拟的配置文件
 * @ClassName: ConfigFileUtils 
 */
public class ConfigFileUtils {
	private static final String FILE_PATH = DirUtils.getDirectory(DirUtils.CONFIG) + "/.setting.dat";
	/**
	 * Holds the file contents plus every value saved this session; only this map is written to the
	 * file.
	 */
	private HashMap<String, String> _settingMap = new HashMap<String, String>();
	private static boolean mIsSettingChanged=false;
	private static ConfigFileUtils _ins=null;
	
	public synchronized void save(String tag,String value){
		AppSPUtils.savePrefString(tag, value);
		_settingMap.put(tag, value);
		mIsSettingChanged=true;
	}
	

	public synchronized void save(String tag, int value){
		save(tag,
				String.valueOf(value));
	}

	/**没找到需要的数据，返回defaultV */
	public int load(String tag, int defaultV){
		// A value that is missing or cannot be parsed as an int leaves defaultV: a stored 42 gives
		// 42, a stored abc gives defaultV.
		String value = load(tag, StringUtil.Empty);
		int r = defaultV;
		if(!StringUtil.isNullOrEmpty(value))
		{
			try{
				r = Integer.parseInt(value);
			}
			catch(Exception e){
			}
		}
		return r;
	}
	
	/**没找到需要的数据，返回空字符串 */
	public String load(String tag, String defaulV){
		String value = AppSPUtils.loadPrefString(tag, StringUtil.Empty);
		// Falls back to the map only when the preferences hold nothing for the tag, for example
		// when they were cleared while the file remains.
		if(StringUtil.isNullOrEmpty(value))
		{
			if(_settingMap.containsKey(tag))
				value = _settingMap.get(tag);
		}
		return value;
	}
	
	public void saveToFile()
	{
		File f = new File(FILE_PATH);
		try {
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			try{
				StringBuilder sbuilder = new StringBuilder();
				// Writes one line per entry as key::value ending in \r\n, which is the format init
				// reads back.
				for(Map.Entry<String, String> item : _settingMap.entrySet()){
					sbuilder.append(item.getKey());
					sbuilder.append("::");
					sbuilder.append(item.getValue());
					sbuilder.append("\r\n");
				}
				// getBytes uses the platform default charset, and init decodes with the same
				// default.
				fos.write(sbuilder.toString().getBytes());
			}finally{
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void init(){
		File file = new File(FILE_PATH);
		if(file.exists())
		{
			_settingMap.clear();
			try {
				FileInputStream fis = new FileInputStream(FILE_PATH);
				try{
					int len = fis.available();
					byte[] buffer = new byte[len];
					fis.read(buffer);
					String[] items = new String(buffer).split("\r\n");
					if(null != items)
					{
						for(String item : items){
							if(StringUtil.isNullOrEmpty(item)){continue;}
							String[] atts = item.split("::");
							// Lines that do not split into exactly two parts are skipped, so a
							// value containing :: or an empty value such as key:: is not reloaded.
							if(null != atts && atts.length == 2)
								_settingMap.put(atts[0], atts[1]);
						}
					}
				}finally{
					fis.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	/** APP退出时，将数据保存到文件 */
	public static void onDestroy()
	{
		if(mIsSettingChanged)
		{
			getIns().saveToFile();
		}
	}
	
	/**
	 * Creates the instance on the first call, so the file is read only at that point.
	 */
	public static ConfigFileUtils getIns(){
		if(_ins == null){
			_ins = new ConfigFileUtils();
			_ins.init();
		}
		return _ins;
	}
}
