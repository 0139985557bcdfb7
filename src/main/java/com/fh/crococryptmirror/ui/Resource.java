/*
 * Works out where the application runs and holds shared paths, the locale and the loaded data
 * files in static state, all set up once when the class initializes. The first static block loads
 * the logos and derives the classpath root URL. The second finds the code's folder, takes the
 * locale from a lang file beside it, detects portable mode, chooses the data folder and loads the
 * keyfile, settings and container lists from it. The accessors only return these values, and T
 * depends on the base path, UI path and locale code computed here.
 */
package com.fh.crococryptmirror.ui;

import com.fh.crococryptmirror.PlatformBits;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.Lin;
import com.fh.crococryptmirror.utils.StringFileUtils;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ImageIcon;

public class Resource {
	public static final String DATAFOLDER = "Crococrypt"; // on user systems always this folder inside appdata
	public static final String TITLE = "CrococryptMirror";
	public static final String VERSION = "1.4";
	public static final String VERSIONCODE = "6";
	public static final String TITLEwVERSION = TITLE+" "+VERSION;
	
	/**
	 * Set to true only in the static initializer, when the code runs from a jar that also has a
	 * root resource named p.
	 */
	private static boolean MODE_PORTABLE = false;
	
	//****************************************************
	// Constants
	//****************************************************	
	private static final Class THECLASS = Resource.class;
	public static final Image logo16, logo32, logo48, logo64;
	private static final String ui_subpath = "com/fh/crococryptmirror/ui/";
	private static final String base, uipath;
	public static final ArrayList<Image> icons = new ArrayList<Image>();
	static {
		// Logo
		logo16 = new ImageIcon(THECLASS.getResource("l16.png")).getImage();
		logo32 = new ImageIcon(THECLASS.getResource("l32.png")).getImage();
		logo48 = new ImageIcon(THECLASS.getResource("l48.png")).getImage();
		logo64 = new ImageIcon(THECLASS.getResource("l64.png")).getImage();
		
		// Dropping the last character of a root resource URL leaves the classpath root ending in a
		// slash, e.g. jar:file:/a/app.jar!/x becomes jar:file:/a/app.jar!/.
		String tmp = getAbsoluteRes("x").toString();
		base = tmp.substring (0,tmp.length()-1);
		uipath = base+ui_subpath;
		
		icons.add(logo64); icons.add(logo32); icons.add(logo48); icons.add(logo16);
	}
	
	//****************************************************
	// Folders & files
	//****************************************************
	private static File datafolder, whereami;
	private static Ini keyfile, settings;
	private static Lin container; // we need it for managing ui entries
	
	private static File portable_container;
	
	private static String s_portable_container;
	
	//****************************************************
	// Startup user/portable init
	//****************************************************

	private static Locale locale;
	private static String locale_code;
	
	static {
		try {
			// Location of the running code, URL-decoded; a plus sign in it stays a plus sign
			String path = URLDecoder.decode(THECLASS.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), "UTF-8");
			// Parent of the code location: the folder that holds the jar, or the parent of a
			// classes directory.
			whereami = (new File (path)).getParentFile();
			
			// Init language
			File lang = new File (whereami,"lang");
			if (lang.exists () && lang.isFile()) {
				String tmp = StringFileUtils.readFile(lang);
				if (tmp != null && tmp.length() > 0) {
					tmp = tmp.trim();
					// The trimmed file content is used as the language code, e.g. de.
					locale = new Locale (tmp);
				}
			}
			if (locale == null) locale = Locale.ENGLISH;
			locale_code = locale.getLanguage();
			try {Locale.setDefault(locale);} catch (Exception e) {Locale.setDefault(Locale.ENGLISH);}
			
			// Detect portable mode
			if (path.toLowerCase().endsWith(".jar")) {
				// Portable mode needs both a jar path and a root resource named p, so running from
				// a classes folder stays in user mode.
				if (getAbsoluteRes("p") != null)
					MODE_PORTABLE = true;
			}
		}
		catch (Exception e) {
			// Failures are only printed and initialization goes on, so locale stays null if the
			// error comes before the English default is applied.
			e.printStackTrace();
		}
		
		if (MODE_PORTABLE) {
			System.out.println("Running in portable mode");
			// The data and container folders sit beside the jar's folder, e.g. a jar in X/app uses
			// X/data and X/container.
			datafolder = new File (whereami.getParentFile(),"data");
			portable_container = new File (whereami.getParentFile(),"container");
			if (!portable_container.exists()) portable_container.mkdir();
			try {
				// The canonical path is preferred, and the absolute path is used when resolving it
				// fails.
				s_portable_container = portable_container.getCanonicalPath();
			} catch (Exception e) {
				s_portable_container = portable_container.getAbsolutePath();
			}
		}
		else {
			System.out.println("Running in user mode");
			// User mode keeps its data in the Crococrypt folder under the directory named by the
			// appdata environment variable.
			datafolder = new File (System.getenv("appdata"),DATAFOLDER);
		}
		// mkdir creates only the last level, so the parent folder must already exist.
		if (!datafolder.exists()) datafolder.mkdir();
		
		// Loading
		keyfile = new Ini (new File (datafolder,"keyfile"));
		// Each file is loaded once here, and the getters below hand out these same instances.
		keyfile.load();
		settings = new Ini (new File (datafolder,"settings"));
		settings.load();
		container = new Lin (new File (datafolder,"container"));
		container.load();
	}
	
	//****************************************************
	// UI Resources
	//****************************************************	
	public static final String getBase () { // start of path, ending with /
		return base;
	}
	
	public static final String getUIAbsolute () { // used to replace placeholder
		return uipath;
	}
	
	public static final String getUIRelative () {
		return ui_subpath;
	}
	
	public static final URL getAbsoluteRes (String path) {
		// The leading slash makes the lookup start at the classpath root instead of this class's
		// package, and the result is null when the resource is absent.
		return THECLASS.getResource ("/"+path);
	}
	
	public static final InputStream getAbsoluteStreamRes (String path) {
		return THECLASS.getResourceAsStream ("/"+path);
	}
	
	//****************************************************
	// File accessors
	//****************************************************
	public static final File make (String file_path) {
		return new File (datafolder, file_path);
	}
	
	public static final File getDatafolder () {
		return datafolder;
	}
	
	public static final File getWhereami () {
		return whereami;
	}
	
	public static final File getPortableContainer () { 
		// Null in user mode, since only portable mode sets this and its string form.
		return portable_container;
	}
	
	public static final String getPortableContainerString () { 
		return s_portable_container;
	}
	
	public static final Ini getKeyfile () {
		return keyfile;
	}
	
	public static final Ini getSettings () {
		return settings;
	}
	
	public static final Lin getContainer () {
		return container;
	}
	
	public static final Locale getLocale () {
		return locale;
	}
	
	public static final String getLocaleCode () {
		return locale_code;
	}
	
	//****************************************************
	// General accessors
	//****************************************************
	public static final boolean isPortable () {
		return MODE_PORTABLE;
	}
	
	public static final String optTitlePortable () {
		String tmp = TITLEwVERSION;
		if (isPortable())
			tmp += " Portable";
		
		// E.g. CrococryptMirror 1.4 Portable followed by the platform text in parentheses.
		tmp+=" ("+PlatformBits.userString()+")";
		return tmp;
	}
}
