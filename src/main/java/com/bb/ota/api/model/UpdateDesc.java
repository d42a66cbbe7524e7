/*
 * Holds one update description text for an id and a language, as a mutable bean. Language and
 * description start as empty strings, while the id starts null.
 */
package com.bb.ota.api.model;

public class UpdateDesc {

/**描述信息id*/
private String updateInfoid;
/**语言*/
private String languge ="";
/**描述信息*/
private String description  ="";
public String getUpdateInfoid() {
	return updateInfoid;
}
public void setUpdateInfoid(String updateInfoid) {
	this.updateInfoid = updateInfoid;
}
public String getLanguge() {
	return languge;
}
public void setLanguge(String languge) {
	this.languge = languge;
}
public String getDescription() {
	return description;
}
public void setDescription(String description) {
	this.description = description;
}


}
