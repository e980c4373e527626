/*
 * Holds one application's icon, package name, label, version name and version code in public
 * fields. Each setter only assigns one field, so callers may equally set the fields directly.
 */
package com.obvilor.myfiles.common;

import android.graphics.drawable.Drawable;

public class AppInfoData {
	public Drawable Icon;
	public String PkgName;
	public String Name;
	public String VersionName;
	public int VersionCode;
	
	public void setAppicon(Drawable Icon){
		this.Icon = Icon; 
	}
	
	public void setAppname(String Name){
		this.Name = Name;
	}
	
	public void setApppackage(String pkgName){
		this.PkgName = pkgName;
	}
	
	public void setAppversion(String VersionName){
		this.VersionName = VersionName;
	}
	
	public void setAppversionCode(int VersionCode){
		this.VersionCode = VersionCode;
	}
}
