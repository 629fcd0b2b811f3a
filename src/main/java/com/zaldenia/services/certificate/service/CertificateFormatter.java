package com.zaldenia.services.certificate.service;

import com.zaldenia.ng.certificate.Certificate;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.Session;

/**
 * Da formato JSON a la lista de certificados que se envía al cliente.
 */
public class CertificateFormatter {

	public static CertificateFormatter getInstance(Session session) {
		return new CertificateFormatter();
	}

	/**
	 * Lista de certificados: almacén, nombre, emisor y número de serie (el certId de /sign).
	 */
	public String format(List<Certificate> certificates) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Certificate certificate : certificates) {
			Map<String, String> item = new LinkedHashMap<>();
			item.put("store", certificate.getCertificateStore().getName());
			item.put("name", certificate.getPrettyName());
			item.put("issuer", certificate.getIssuerName());
			item.put("serialNumber", certificate.getX509Certificate().getSerialNumber().toString());
			list.add(item);
		}
		return new Gson().toJson(list);
	}
}
