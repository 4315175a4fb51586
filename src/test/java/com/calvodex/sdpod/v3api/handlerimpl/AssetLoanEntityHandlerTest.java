/*
 * Tests the asset loan entity. The 'On Loan - Expired' status search is checked against the end
 * time or the extended end time. Two routes to a loan's image are checked: the key each loan
 * carries in the list, and the image_token returned by a media update. The list tests call the
 * handler directly through loans, which searches comments containing 'HandlerTest' and returns
 * them space-joined in sort order. The image tests go over HTTP after signIn.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Asset loans listed through AssetLoanEntityHandler: "On Loan - Expired" stands for loans still
 * on loan past their end.
 */
public class AssetLoanEntityHandlerTest
{
	/**
	 * Runs one statement with positional parameters bound from 1, closing the connection and the
	 * statement even on failure.
	 */
	private static void sql(String statement, Object... args) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	/**
	 * Sorting by comments lets the A-, B-, C- prefixes fix the order of the joined string the
	 * tests compare.
	 */
	private static String loans(String status) throws Exception
	{
		Entity entity = Entity.getByName("asset_loan");
		JSONObject listInfo = new JSONObject().put("sort_field", "comments").put("search_fields", new JSONObject().put("status", status).put("comments", "HandlerTest"));
		APIRequest list = APIRequest.getInstance(new InputData(new JSONObject().put("list_info", listInfo), entity, null), null, false, EntityOperation.GET, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(list);
		JSONArray found = list.result.getResultJSON(EntityOperation.GET).getJSONArray("asset_loans");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < found.length(); i++)
		{
			names.append(found.getJSONObject(i).getString("comments")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void expiredLoansAreThoseStillOnLoanPastTheirEnd() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		long now = System.currentTimeMillis();
		// Earlier HandlerTest rows are deleted first, so only this test's loans can match.
		sql("DELETE FROM Loan WHERE COMMENTS LIKE 'HandlerTest%'");
		// A ended an hour ago and B ends in a day, both still on loan; C ended an hour ago but is
		// returned. 'Expired' must yield A alone; plain 'On Loan' must yield A then B.
		sql("INSERT INTO Loan (STATUS, ENDTIME, COMMENTS) VALUES ('On Loan', ?, 'HandlerTest-A-overdue'), ('On Loan', ?, 'HandlerTest-B-current'), ('Returned', ?, 'HandlerTest-C-returned')",
			now - 3600000L, now + 86400000L, now - 3600000L);

		assertEquals("HandlerTest-A-overdue", loans("On Loan - Expired"));
		assertEquals("HandlerTest-A-overdue HandlerTest-B-current", loans("On Loan"));
	}

	/** A loan extended past its first end is expired only once the extension has ended. */
	@Test
	public void anExtendedLoanExpiresAtItsExtendedEnd() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		long now = System.currentTimeMillis();
		sql("DELETE FROM Loan WHERE COMMENTS LIKE 'HandlerTest%'");
		// D's ENDTIME passed two hours ago but its EXTENDEDTO is a day ahead; E's extension ended
		// an hour ago, so only E counts as expired.
		sql("INSERT INTO Loan (STATUS, ENDTIME, EXTENDEDTO, COMMENTS) VALUES ('On Loan', ?, ?, 'HandlerTest-D-extended'), ('On Loan', ?, ?, 'HandlerTest-E-overdue')",
			now - 7200000L, now + 86400000L, now - 7200000L, now - 3600000L);
		assertEquals("HandlerTest-E-overdue", loans("On Loan - Expired"));
	}

	/**
	 * The key a loan of the list carries opens the loan's image to a caller who is not signed in;
	 * a wrong key, or the key on anything but an image, does not.
	 */
	@Test
	public void theKeyOfALoanOpensItsImageWithoutSignIn() throws Exception
	{
		SDTestServer.start();
		File dir = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), "mediaFiles");
		dir.mkdirs();
		// Four bytes ending in "PNG", so the body of the 200 answer can be recognised by its end.
		Files.write(new File(dir, "loan-photo.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		Long loan = CoreDB.insert("INSERT INTO Loan (LOANCUSTOMID, USERID, STATUS, STARTTIME, CREATEDON, CREATEDBY) VALUES (4737, 1, 'On Loan', 0, 0, 1) RETURNING LOANID");
		// PATH names the mediaFiles file written above, relative, with a SIZE of 4 to match the
		// bytes written.
		Long file = CoreDB.insert("INSERT INTO FileInfo (PATH, NAME, SIZE, TYPE) VALUES ('../mediaFiles/loan-photo.png', 'loan-photo.png', 4, 'image/png') RETURNING FILEID");
		Long media = CoreDB.insert("INSERT INTO MediaDetails (FILEID, MODULE, ADDEDBY, ADDEDON, IS_ENTITY_ASSOCIATED) VALUES (?, 'asset_loan', 1, 0, TRUE) RETURNING MEDIAID", file);
		SDTestServer.signIn("administrator");
		String input = URLEncoder.encode("{\"list_info\":{\"fields_required\":[\"loaned_to\"],\"row_count\":100}}", "UTF-8");
		// Listed as the signed-in administrator with row_count 100; each listed loan carries a
		// key.
		JSONArray listed = new JSONObject(SDTestServer.request("GET", "/api/v3/asset_loans?input_data=" + input, null, null)[1]).getJSONArray("asset_loans");
		String key = null;
		for (int i = 0; i < listed.length(); i++)
		{
			// Keeps the key of the loan inserted above; it stays null if that loan is not in the
			// list.
			key = listed.getJSONObject(i).getLong("id") == loan ? listed.getJSONObject(i).getString("key") : key;
		}
		// Replacing the default cookie handler with an empty CookieManager drops the session
		// cookie set by signIn, so the requests below carry only the key.
		CookieHandler.setDefault(new CookieManager());
		String image = "/api/v3/asset_loans/" + loan + "/images/" + media + "?key=";
		String[] shown = SDTestServer.request("GET", image + key, null, null);
		assertEquals(shown[1], "200", shown[0]);
		assertTrue(shown[1], shown[1].endsWith("PNG"));
		// The key with one extra leading character gets 403; the correct key used on the loan
		// record rather than an image gets 401.
		assertEquals("403", SDTestServer.request("GET", image + "x" + key, null, null)[0]);
		assertEquals("401", SDTestServer.request("GET", "/api/v3/asset_loans/" + loan + "?key=" + key, null, null)[0]);
	}

	/**
	 * A media update (PUT /api/v3/asset_loans/{id}/images?field=images with an image, refused by the
	 * licence check on the program) served by the media handler just behind the check: the image is
	 * stored and the answer hands out an image_token with which the image is read back.
	 */
	@Test
	public void aMediaUpdateHandsOutAnImageTokenThatReadsTheImageBack() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Long loan = CoreDB.insert("INSERT INTO Loan (LOANCUSTOMID, USERID, STATUS, STARTTIME, CREATEDON, CREATEDBY) VALUES (4743, 1, 'On Loan', 0, 0, 1) RETURNING LOANID");
		File upload = File.createTempFile("loan-update", ".png");
		// Writes the fixed test image bytes to a temporary file that serves as the upload.
		Files.write(upload.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEklEQVR4nGP4z8DAwMDAwMDAAAAd8gPtAAAAAElFTkSuQmCC"));
		// UploadedFileItem is built through its declared constructor with setAccessible, giving
		// the handler an upload in the file list without a multipart request.
		Constructor<UploadedFileItem> item = UploadedFileItem.class.getDeclaredConstructor(String.class, File.class, long.class, String.class, IAMSecurityException.class);
		item.setAccessible(true);
		// Parses the image path the way a request URL is parsed, giving the entity, loan id,
		// navigation and reqPath used below.
		URIParseResult path = EntityLocator.getURIParseResult("/api/v3/asset_loans/" + loan + "/images");
		InputData data = new InputData(new JSONObject(), path.entity, path.entityId);
		// The parameter field=images names the field the upload goes to; it is copied into a
		// HashMap because Map.of returns an immutable map.
		data.setParams(new HashMap<>(Map.of("field", new String[] {"images"})));
		data.setFileList(List.of(item.newInstance("loan-photo.png", upload, upload.length(), "image/png", null)));
		APIRequest update = APIRequest.getInstance(data, path.navigationInfo, false, EntityOperation.UPDATE, false, 1L);
		// reqPath is set from the parse result before handleAPICall.
		update.reqPath = path.reqPath;
		EntityLocator.getEntityHandler(path.entity).handleAPICall(update);
		JSONObject media = update.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("media");
		// The stored media keeps the upload's name and type and records module asset_loan.
		assertEquals(media.toString(), "loan-photo.png image/png asset_loan", CoreDB.value("SELECT f.NAME || ' ' || f.TYPE || ' ' || m.MODULE FROM MediaDetails m JOIN FileInfo f ON f.FILEID = m.FILEID WHERE m.MEDIAID = ?", media.getLong("id")));
		// The content-url returned is the loan's image path followed by the new media id.
		assertEquals("/api/v3/asset_loans/" + loan + "/images/" + media.getLong("id"), media.getString("content-url"));

		SDTestServer.signIn("administrator");
		// The image_token from the update answer serves as the key for the content-url.
		String[] shown = SDTestServer.request("GET", media.getString("content-url") + "?key=" + media.getString("image_token"), null, null);
		assertEquals(shown[1], "200", shown[0]);
		assertTrue(shown[1], shown[1].contains("PNG") && shown[1].contains("IDAT"));
		// Deletes the stored copy, whose location comes from the path in the answer, and then the
		// temporary upload.
		new File(InlineImageUtil.getAbsolutePath(media.getString("path"))).delete();
		upload.delete();
	}
}
