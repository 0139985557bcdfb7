/*
 * Lists the UI text keys and resolves each one to localized text. Ordinary constants look up their
 * own name in the text resource bundle under the UI path, loaded for the locale Resource chose,
 * with English used if that load throws. Constants whose names start with MENU_ read an html file
 * for the current language code instead, falling back to the unlocalized file. They cache the raw
 * text and fill ###key### placeholders from UIMaker.params before the base and UI path
 * placeholders. MENU finds its content by prefixing MENU_ to its own names.
 */
package com.fh.crococryptmirror.ui;

import com.fh.crococryptmirror.utils.StringFileUtils;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

public enum T {
	// General
	General_cancel, General_open, General_quit, General_none, General_empty, General_synchronize,
	
	// Container
	Load_nocontainer, Load_nosource,
	
	// Password
	PWTrigger_pw, PWTriggerCreate_pw, PWTriggerCreate_len, PWTriggerCreate_nomatch, PWTriggerCreate_retype, PWTriggerCreate_caps,
	PWTriggerChange_title, PWTriggerChange_oldpw, PWTriggerChange_newpw, PWTriggerChange_success, PWTriggerChange_error,
	
	// Create container
	CreateContainer_dest, CreateContainer_destname, CreateContainer_src, CreateContainer_identical,
	CreateContainer_contains, CreateContainer_notwritable, CreateContainer_success, CreateContainer_initenc,
	CreateContainer_notexisting, CreateContainer_autosync, CreateContainer_already, CreateContainer_conflict,

	// Crypto
	CryptoCentral_wrongpw, CryptoCentral_createok, CryptoCentral_createfailed,
	
	// Containers
	Container_switchon, Container_switchoff,
	
	// Decrypt container
	DecryptContainer_choose, DecryptContainer_finished,
	
	// Delete container
	DeleteContainer_really,
	
	// Import container
	ImportContainer_choose, ImportContainer_notexisting,
	ImportContainer_notexistingornosrc, ImportContainer_already, ImportContainer_unknown, ImportContainer_success,
	ImportContainer_keyidwrong, ImportContainer_appversionwrong,
	
	// Synchronizer
	ManualSync_finish, ManualSync_running, 
	BatchSync_started, BatchSync_running, BatchSync_progress, BatchSync_finish,	
	
	// Explorer
	Explorer_warning, Explorer_warning_ok, Explorer_warning_disable,
	Decrypt_warning, Decrypt_warning_ok, Decrypt_warning_disable,
	
	// Launcher
	Launcher_reallyquit,
	
	// SingleInstanceChecker
	SingleInstance_lockdelerr, SingleInstance_locked,	
	
	MENU_start, MENU_intro, MENU_container, MENU_containerempty, MENU_about, // Names must start with MENU_
	
	// Inside
	MENU_intro_text, MENU_container_list, MENU_container_errorlist,
	MENU_about_portable;
	
	//***********************************
	// Technology behind it
	//***********************************
	private boolean ref = false;
	private static final HashMap<T,String> hm = new HashMap<T,String>();
	private static ResourceBundle rb;
	
	T () {
		// Every MENU_ name counts here, including inner entries such as MENU_intro_text, so those
		// also come from html files.
		ref = name().startsWith(MENU.MENUS);
	}
	
	public String file () {
		// Bundle entries have no file.
		if (!ref) return null;
		
		// E.g. MENU_about with language code de resolves to
		// com/fh/crococryptmirror/ui/about_de.html.
		String name = name().substring (MENU.MENUS.length(), name().length());
		String locale_file = Resource.getUIRelative()+name+"_"+Resource.getLocaleCode()+".html";
		
		// The stream only tests whether the localized file exists and is closed right away.
		InputStream tmp = Resource.getAbsoluteStreamRes(locale_file);
		if (tmp == null) { // No file for this language, load default file
			locale_file = Resource.getUIRelative()+name+".html";
		} else {
			try {tmp.close();} catch (Exception e) {}
		}
		return locale_file;
	}
	
	public String val () {
		return toString ();
	}
	
	public String msg (Object... obj) { // so that we can use XXX.X().msg(abc)
		// MessageFormat fills {0}, {1} and so on from the arguments, and single quotes in the
		// bundle text act as escapes.
		return MessageFormat.format(toString(), obj);
	}
	
	public String parameterize (HashMap<String,String> params) {
		return parameterize(toString(),params);
	}
	
	// Plain entries come from the resource bundle, MENU_ entries from html files
	public String toString() {
		try {
			if (!ref) return rb.getString(name());
			else { // Loaded through html file and cached
				String tmp = null;
				// The cache holds the raw html, so placeholders are filled again on every call
				// with the current parameters.
				if (hm.containsKey(this)) tmp = hm.get(this);
				else {
					tmp = StringFileUtils.read (Resource.getAbsoluteStreamRes(file()));
					// A missing file is not cached, so later calls try to read it again.
					if (tmp==null) return "Language resource for "+name()+" not found!";
					hm.put(this, tmp);
				}
				
				// Entry parameters are applied before the base and path placeholders.
				return parameterize (tmp, UIMaker.params (this));
			}
		} catch (Exception e) {
			e.printStackTrace ();
			// Any failure, such as a key absent from the bundle, returns the constant's name, e.g.
			// General_cancel.
			return name();
		}
	}
	
	private static String parameterize (String raw, HashMap<String,String> params) {
		if (params != null) {
			if (params.size()>0) {
				Iterator<String> it_keys = params.keySet().iterator();
				while (it_keys.hasNext()) {
					String key = it_keys.next();
					// E.g. key title replaces every ###title### in the text.
					raw = raw.replace("###"+key+"###", params.get(key));
				}
			}
		}
		
		// Replace base and ui path placeholders
		return raw
				.replace("###base###", Resource.getBase())
				.replace("###path###", Resource.getUIAbsolute());
	}
	
	static {
		try {
			// Runs after all constants are built, and only MENU_ entries avoid the bundle.
			rb = ResourceBundle.getBundle ((Resource.getUIRelative()+"text"), Resource.getLocale());
		} catch (Exception e) {
			rb = ResourceBundle.getBundle ((Resource.getUIRelative()+"text"), Locale.ENGLISH);
		}
	}
}
