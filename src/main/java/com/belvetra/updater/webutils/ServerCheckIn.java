/*
 * Reports device and app details to the update server and stores its answer in shared
 * UpdaterPublic fields. checkIn runs three stages in order, each gated on
 * UpdaterPublic.checkInSuccess: it sends the encrypted fields by POST, checks the decrypted reply
 * for the handshake marker, then copies update settings out of the reply lines. A caught exception
 * in any stage clears checkInSuccess and checkInProgress and records a tagged message in
 * checkInError, so every later stage is skipped. Callers read the outcome from UpdaterPublic,
 * since nothing is returned.
 */
package com.belvetra.updater.webutils;

import com.belvetra.updater.util.UpdaterPublic;

import java.util.ArrayList;
import java.util.List;

public class ServerCheckIn {

	public static void checkIn(
			String handshakeCode, String hardwareMake, String hardwareModel,
			String mccmncPair, String imeiMeid, String buildNumber,
			String appVersion, String regId) {

		// default state is a check in success
		UpdaterPublic.checkInSuccess = true;

		String serverResponse = "No Response";
		List<String> formattedResponseList = new ArrayList<String>();
		boolean handshakeValid = false;

		/*
		 * Send handshake request to server
		 */
		if (UpdaterPublic.checkInSuccess) {
			try {
				ServerRequest client = new ServerRequest(
						UpdaterPublic.checkInMethodURL);

				// populate variables before adding them to the query
				// string
				String encryptedhandshakeCode = ServerEncryption
						.encryptString(handshakeCode,
								UpdaterPublic.encryptionKey);
				// Each argument is encrypted with the same UpdaterPublic.encryptionKey and sent
				// under a one-letter name, a through h, in the order of the method's parameters.
				client.AddParam("a", encryptedhandshakeCode);
				String encryptedhardwareMake = ServerEncryption.encryptString(
						hardwareMake, UpdaterPublic.encryptionKey);
				client.AddParam("b", encryptedhardwareMake);
				String encryptedhardwareModel = ServerEncryption
						.encryptString(hardwareModel,
								UpdaterPublic.encryptionKey);
				client.AddParam("c", encryptedhardwareModel);
				String encryptedmccmncPair = ServerEncryption.encryptString(
						mccmncPair, UpdaterPublic.encryptionKey);
				client.AddParam("d", encryptedmccmncPair);
				String encryptedimeiMeid = ServerEncryption.encryptString(
						imeiMeid, UpdaterPublic.encryptionKey);
				client.AddParam("e", encryptedimeiMeid);
				String encryptedbuildNumber = ServerEncryption.encryptString(
						buildNumber, UpdaterPublic.encryptionKey);
				client.AddParam("f", encryptedbuildNumber);
				String encryptedAppVersion = ServerEncryption.encryptString(
						appVersion, UpdaterPublic.encryptionKey);
				client.AddParam("g", encryptedAppVersion);
				String encryptedRegId = ServerEncryption.encryptString(regId,
						UpdaterPublic.encryptionKey);
				client.AddParam("h", encryptedRegId);

				client.AddHeader("GData-Version", "2");
				client.AddHeader("Content-type",
						"application/x-www-form-urlencoded");

				try {
					// A failure here is tagged Ex1, while a failure while building the request or
					// encrypting a field reaches the outer handler and is tagged Ex2.
					client.Execute(RequestMethod.POST);
				} catch (Exception ex) {
					// silently exit to avoid disturbing the user
					// really just a delay in checking
					UpdaterPublic.checkInSuccess = false;
					UpdaterPublic.checkInProgress = false;
					UpdaterPublic.checkInError = "Ex1 | " + ex.toString();
				} finally {
					// Runs even when Execute threw, but stage two is then skipped because
					// checkInSuccess is already false.
					serverResponse = client.getResponse();
				}

			} catch (Exception ex) {
				// silently exit to avoid disturbing the user
				// really just a delay in checking
				UpdaterPublic.checkInSuccess = false;
				UpdaterPublic.checkInProgress = false;
				UpdaterPublic.checkInError = "Ex2 | " + ex.toString();
			}
		}

		if (UpdaterPublic.checkInSuccess) {
			try {
				// should have received a handshake response from
				// server at this point so validate it
				serverResponse = ServerEncryption
						.getResponseFromXML(serverResponse);
				// The reply is unwrapped from XML and then decrypted with the same key. The
				// decrypted text is stored in UpdaterPublic.serverResponse before
				// formatServerResponse, which takes no arguments, is called.
				UpdaterPublic.serverResponse = ServerEncryption.decryptString(
						serverResponse, UpdaterPublic.encryptionKey);

				// split and format server response
				formattedResponseList = ServerEncryption
						.formatServerResponse();

				for (String formattedResponseItem : formattedResponseList) {
					// The handshake is valid if any line contains clientHandshakeCodeCheck
					// directly followed by clientHandshakeCode. One match is enough, though the
					// loop goes on scanning every line.
					if (formattedResponseItem
							.contains((UpdaterPublic.clientHandshakeCodeCheck
									+ UpdaterPublic.clientHandshakeCode))) {
						handshakeValid = true;
					}
				}

				// A reply without the marker marks the check-in failed but, unlike the exception
				// paths, leaves checkInProgress and checkInError unchanged.
				if (handshakeValid) {
					UpdaterPublic.checkInSuccess = true;
				} else if (!handshakeValid) {
					UpdaterPublic.checkInSuccess = false;
				}
			} catch (Exception ex) {
				// silently exit to avoid disturbing the user
				// really just a delay in checking
				UpdaterPublic.checkInSuccess = false;
				UpdaterPublic.checkInProgress = false;
				UpdaterPublic.checkInError = "Ex3 | " + ex.toString();
			}
		}

		if (UpdaterPublic.checkInSuccess) {
			// go into loop to extract whole list
			try {
				// The checks form an else-if chain tested in the order shown, so each line sets at
				// most one field. Fields whose marker never appears keep their earlier values.
				for (String formattedResponseItem : formattedResponseList) {
					if (formattedResponseItem
							.contains(UpdaterPublic.updateAvailableCheck)) {
						// The match is case-sensitive, so a line holding the marker and a
						// lower-case "true" sets updateAvailable to false.
						if (formattedResponseItem.contains("TRUE")) {
							UpdaterPublic.updateAvailable = true;
						} else {
							UpdaterPublic.updateAvailable = false;
						}
					} else if (formattedResponseItem
							.contains(UpdaterPublic.dlConnectionOptionCheck)) {
						// The value is the line with every copy of the marker removed and then
						// trimmed; for example, a line of the marker followed by " 30 " leaves
						// "30".
						UpdaterPublic.dlConnectionOption = formattedResponseItem
								.replace(UpdaterPublic.dlConnectionOptionCheck,
										"").trim();
					} else if (formattedResponseItem
							.contains(UpdaterPublic.dlURLCheck)) {
						UpdaterPublic.dlURL = formattedResponseItem.replace(
								UpdaterPublic.dlURLCheck, "").trim();
					} else if (formattedResponseItem
							.contains(UpdaterPublic.checkInIntervalCheck)) {
						UpdaterPublic.checkInInterval = formattedResponseItem
								.replace(UpdaterPublic.checkInIntervalCheck,
										"").trim();
					} else if (formattedResponseItem
							.contains(UpdaterPublic.updateMd5sumCheck)) {
						UpdaterPublic.updateMd5sum = formattedResponseItem
								.replace(UpdaterPublic.updateMd5sumCheck, "").trim();
					}
				}
			} catch (Exception ex) {
				// silently exit to avoid disturbing the user
				// really just a delay in checking
				UpdaterPublic.checkInSuccess = false;
				UpdaterPublic.checkInProgress = false;
				UpdaterPublic.checkInError = "Ex4 | " + ex.toString();
			}
		}
	}
}
