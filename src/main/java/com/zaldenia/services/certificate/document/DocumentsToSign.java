/*
 * Request payload that Gson fills from the sign message, with each public field matching a JSON
 * key of the same name. toString pretty-prints the object back to JSON for logging. Each Doc pairs
 * a public id with a csv value.
 */
package com.zaldenia.services.certificate.document;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class DocumentsToSign {

	public String sessionId;
	public String downloadUrl;
	public String uploadUrl;
	public String certId;
	public String type;
	public String docId;
	public boolean visible = false;
	/**
	 * Starts as an empty list, so when the key is absent from the JSON the list is empty rather
	 * than null.
	 */
	public List<String> docIds = new ArrayList<>();
	public String qrUrl;
	public List<Doc> docs;
	
	public static class Doc {
		public String publicId;
		public String csv;
		
		public Doc(String publicId, String csv) {
			this.publicId = publicId;
			this.csv = csv;
		}
	}

	
	@Override
	public String toString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String jsonDts = gson.toJson(this); 
		return jsonDts;
	}
	
}
