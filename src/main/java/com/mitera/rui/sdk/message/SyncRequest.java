/*
 * Runs one sync round: the sync request, and then, depending on the INSTRUCTION line, nothing
 * more, a purge, or an upload of the finished logs as a second request. makeRequest has to run
 * before getFileList, whose list gains files only once the server has confirmed the purge or the
 * upload.
 */
package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.core.LogWriter;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * A sync: sends the client's data and instructions, takes the server's config and ReachOut, and
 * counts only when the server answers an INSTRUCTION; on UPLOAD it uploads the finished log files
 * in one request. getFileList names the files the server has taken (uploaded, or to purge), which
 * the caller then deletes.
 */
public class SyncRequest extends RequestBase {

	private final LogWriter logWriter;
	private final boolean sendReachOut;
	private final boolean optOut;
	/**
	 * Only ever added to and never cleared, so each sync needs a new instance.
	 */
	private final List<String> fileList = new ArrayList<>();

	public SyncRequest(SDKManagers managers, LogWriter logWriter, boolean sendReachOut, boolean optOut) {
		super(managers);
		this.logWriter = logWriter;
		this.sendReachOut = sendReachOut;
		this.optOut = optOut;
	}

	// ===================================================================================
	public boolean makeRequest() {
		String payload = MessageUtil.formatRequestStandardPayload(managers.getConfigManager(), MessageUtil.REQUEST_TYPE_SYNC_REQUEST, true)
				+ formatDataSections(sendReachOut, optOut);
		List<String> reply = post(payload);
		if (reply == null) return false;
		// Config and ReachOut are taken from any valid reply before the instruction check, so a
		// reply without an INSTRUCTION line still updates them while makeRequest returns false.
		MessageUtil.processConfigSection(reply, managers.getConfigManager().getFile());
		if (sendReachOut) MessageUtil.processReachOutSection(reply, managers.getReachOutManager());

		MutableObject<String> instruction = new MutableObject<>("");
		if (!MessageUtil.findTaggedLine(reply, MessageUtil.TAG_instruction, instruction)) return false;
		if (MessageUtil.SYNC_INSTRUCTION_PURGELOG.equals(instruction.getValue())) {
			// finishFile runs first so the file being written is finished before the list is
			// computed.
			logWriter.finishFile();
			fileList.addAll(logWriter.computeFileList(true, false));
		} else if (MessageUtil.SYNC_INSTRUCTION_UPLOAD.equals(instruction.getValue())) {
			logWriter.finishFile();
			List<String> files = logWriter.computeFileList(true, false);
			// With no files there is no upload request and the sync still counts; a failed upload
			// returns false and leaves the files out of fileList, so none of them are deleted.
			if (!files.isEmpty()) {
				if (!upload(files)) return false;
				fileList.addAll(files);
			}
		}
		return true;
	}

	// ===================================================================================
	private boolean upload(List<String> files) {
		StringBuilder payload = new StringBuilder(MessageUtil.formatRequestStandardPayload(managers.getConfigManager(), MessageUtil.REQUEST_TYPE_SYNC_UPLOAD, true));
		for (String file : files) {
			// Each file is sent as the delimiter and its name on one line, then its contents, then
			// a newline.
			payload.append(MessageUtil.SYNC_UPLOAD_FILE_DELIMITER).append(file).append('\n')
				.append(FileUtil.readFile(managers.getConfigManager().getApp().fullPathName(file))).append('\n');
		}
		List<String> reply = post(payload.toString());
		// contains compares whole lines, so the success text must stand alone on a reply line.
		return reply != null && reply.contains(MessageUtil.SYNC_UPLOAD_SUCCESS);
	}

	// ===================================================================================
	public List<String> getFileList() {
		return fileList;
	}
}
