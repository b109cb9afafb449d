/*
 * Serializable holder for one update entry. It keeps issystem, rcode, detail, md5, url and version
 * as strings, and package size, update type and version type as ints. Every setter stores its
 * value unchanged and every getter returns it, with no checks.
 */
package com.belnelia.tvliveremote.update.been;

import java.io.Serializable;

public class UpdateinfoBean implements Serializable{

	 /**
	  * Every field is a String or an int, so default Java serialization covers the whole object.
	  */
	 private String issystem;
	 /**
	  * An int, so a size above Integer.MAX_VALUE cannot be held here.
	  */
	 private int packagesize;
	 private String rcode;
	 private String updatedetail;
	 /**
	  * Stored exactly as given; this class never checks its format.
	  */
	 private String updatemd5;
	 private int updatetype;
	 private String updateurl;
	 private String updateversion;
	 private int versiontype;

	 public void setIssystem(String issystem) {
	  this.issystem = issystem;
	 }

	 public void setPackagesize(int packagesize) {
	  this.packagesize = packagesize;
	 }

	 public void setRcode(String rcode) {
	  this.rcode = rcode;
	 }

	 public void setUpdatedetail(String updatedetail) {
	  this.updatedetail = updatedetail;
	 }

	 public void setUpdatemd5(String updatemd5) {
	  this.updatemd5 = updatemd5;
	 }

	 public void setUpdatetype(int updatetype) {
	  this.updatetype = updatetype;
	 }

	 public void setUpdateurl(String updateurl) {
	  this.updateurl = updateurl;
	 }

	 public void setUpdateversion(String updateversion) {
	  this.updateversion = updateversion;
	 }

	 public void setVersiontype(int versiontype) {
	  this.versiontype = versiontype;
	 }

	 public String getIssystem() {
	  return issystem;
	 }

	 public int getPackagesize() {
	  return packagesize;
	 }

	 public String getRcode() {
	  return rcode;
	 }

	 public String getUpdatedetail() {
	  return updatedetail;
	 }

	 public String getUpdatemd5() {
	  return updatemd5;
	 }

	 public int getUpdatetype() {
	  return updatetype;
	 }

	 public String getUpdateurl() {
	  return updateurl;
	 }

	 public String getUpdateversion() {
	  return updateversion;
	 }

	 public int getVersiontype() {
	  return versiontype;
	 }

	}
