/*
 * Checks the media entity as reached under an OAuth provider. The test writes an image file under
 * the attachment path's mediaFiles folder and registers it in FileInfo and MediaDetails. It then
 * fetches that media as a stream through the images path, is refused through the videos path, and
 * finds it in the provider-less images list. call builds each request by hand with a
 * NavigationInfo whose parent is oauth_provider and whose field is images, so only reqPath, the
 * provider and the media id differ between the three calls.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * An image of an OAuth provider: streamed by MediaHandler only through the images path, and
 * listed with the size object and download URL that MediaTransformer gives it.
 */
public class MediaHandlerTest
{
	/**
	 * Builds a GET for media nested under an OAuth provider, runs it through the media handler and
	 * returns the request, so the caller reads either result or er. A null provider or mediaId
	 * drops that segment from reqPath: call(7L, "images", 3L) gives "oauth_providers/7/images/3",
	 * and call(null, "images", null) gives "oauth_providers/images".
	 */
	private static APIRequest call(Long provider, String kind, Long mediaId) throws Exception
	{
		SDTestServer.start();
		// Set before the entity lookup and the handler call, so both run as user 1 on helpdesk 1.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity parent = Entity.getByName("oauth_provider");
		Entity media = Entity.getByName("media");
		NavigationInfo nav = new NavigationInfo(parent, provider, parent.getFieldByName("images"), null);
		// The input has no JSON body; entityId and reqPath are assigned afterwards and are what
		// separate a single fetch from a list.
		APIRequest request = APIRequest.getInstance(new InputData(media, (JSONObject) null), nav, false, EntityOperation.GET, false, 1L);
		request.entityId = mediaId;
		request.reqPath = "oauth_providers/" + (provider != null ? provider + "/" : "") + kind + (mediaId != null ? "/" + mediaId : "");
		EntityLocator.getEntityHandler(media).handleAPICall(request);
		return request;
	}

	@Test
	public void anImageIsStreamedThroughTheImagesPathAndListedWithItsURL() throws Exception
	{
		SDTestServer.start();
		// The folder matches the relative PATH '../mediaFiles/provider-logo.png' stored in
		// FileInfo below, and the streamed response must resolve to this file.
		File dir = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), "mediaFiles");
		dir.mkdirs();
		File image = new File(dir, "provider-logo.png");
		Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
		long provider = sql("INSERT INTO OAuthProviders (NAME) VALUES ('Provider with logo') RETURNING ID");
		// SIZE 2048 is stored as a plain number; the listing must return it as a size object.
		long file = sql("INSERT INTO FileInfo (PATH, NAME, SIZE, TYPE) VALUES ('../mediaFiles/provider-logo.png', 'logo.png', 2048, 'image/png') RETURNING FILEID");
		// The media row points at the new file, carries the oauth_provider module and is marked as
		// associated with an entity.
		long media = sql("INSERT INTO MediaDetails (FILEID, MODULE, ADDEDBY, ADDEDON, IS_ENTITY_ASSOCIATED) VALUES (?, 'oauth_provider', 1, 0, TRUE) RETURNING MEDIAID", file);
		try
		{
			APIRequest streamed = call(provider, "images", media);
			// A successful stream leaves a FileResponse in result.er; the assertion message shows
			// the error JSON when it does not.
			assertTrue(String.valueOf(streamed.er.getResultJSON(EntityOperation.GET)), streamed.result.er instanceof FileResponse);
			// Canonical paths are compared, so the '..' in the stored path does not make the same
			// file look different.
			assertEquals(image.getCanonicalPath(), new File(((FileResponse) streamed.result.er).getFilePath()).getCanonicalPath());

			APIRequest asVideo = call(provider, "videos", media);
			// The same media id asked for through videos must be refused with status code 4007.
			JSONObject refused = asVideo.er.getResultJSON(EntityOperation.GET);
			assertEquals(refused.toString(), 4007, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));

			APIRequest listed = call(null, "images", null);
			// The list may be in result or, failing that, in er; either way its medias array is
			// read.
			JSONArray records = (listed.result != null ? listed.result.getResultJSON(EntityOperation.GET) : listed.er.getResultJSON(EntityOperation.GET)).getJSONArray("medias");
			JSONObject record = null;
			for (int i = 0; i < records.length(); i++)
			{
				// Keeps the last record whose id equals the inserted media, so record stays null
				// if the list lacks it.
				record = records.getJSONObject(i).getLong("id") == media ? records.getJSONObject(i) : record;
			}
			assertTrue(records.toString(), record != null && record.get("size") instanceof JSONObject);
			// The URL is the provider-less images path plus the media id: media 3 gives
			// /api/v3/oauth_providers/images/3.
			assertEquals(record.toString(), "/api/v3/oauth_providers/images/" + media, record.getString("content-url"));
		}
		finally
		{
			// Runs even when an assertion fails, so the media row, the provider and the image file
			// do not linger into later runs.
			sql("DELETE FROM MediaDetails WHERE MEDIAID = ?", media);
			sql("DELETE FROM OAuthProviders WHERE ID = ?", provider);
			image.delete();
		}
	}
}
