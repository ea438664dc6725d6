/*
 * Turns picked images into upload-ready photos and sends listing forms as multipart requests.
 * preparePhoto returns a Photo with the bytes to send, their MIME type and a small preview. Below
 * API 28 it keeps the original JPEG, PNG or WebP bytes and decodes a subsampled preview. From API
 * 28 on it decodes through ImageDecoder, capped at PHOTO_SIZE on the long edge, re-encodes as WebP
 * and scales a preview down from that. submit sets the method and cookie, writes the body through
 * writeMultipart, then reads the JSON reply and returns its listing object or throws the server's
 * error.
 */
package ru.velvatra.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class ListingUpload {
	/**
	 * 5,242,880 bytes; it caps both the raw bytes read on old devices and the re-encoded WebP
	 * output.
	 */
	static final int PHOTO_LIMIT = 5 * 1024 * 1024;
	private static final int PREVIEW_SIZE = 480;
	private static final int PHOTO_SIZE = 1600;

	/**
	 * data is exactly what gets uploaded, type becomes that part's Content-Type, and preview is
	 * used only for display.
	 */
	record Photo(byte[] data, String type, Bitmap preview) {
	}

	static Photo preparePhoto(Context context, Uri uri) throws IOException {
		if (Build.VERSION.SDK_INT < 28) {
			String type = context.getContentResolver().getType(uri);
			if (!"image/jpeg".equals(type) && !"image/png".equals(type)
					&& !"image/webp".equals(type)) {
				throw new IOException("Выберите фото JPEG, PNG или WebP.");
			}
			byte[] data = readPhoto(context, uri);
			// The first decode only fills outWidth and outHeight; the second decode uses the
			// sample size found by the loop.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			bounds.inJustDecodeBounds = false;
			bounds.inSampleSize = 1;
			// Doubles the sample size until the long edge fits PREVIEW_SIZE; for 4000x3000 the
			// loop goes 1, 2, 4, 8, 16, which gives a preview of about 250x188.
			while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize
					> PREVIEW_SIZE) {
				bounds.inSampleSize *= 2;
			}
			Bitmap preview = BitmapFactory.decodeByteArray(
					data, 0, data.length, bounds);
			if (preview == null) {
				throw new IOException("Не удалось открыть фото. Выберите другое.");
			}
			return new Photo(data, type, preview);
		}
		Bitmap bitmap;
		try {
			ImageDecoder.Source source = ImageDecoder.createSource(
					context.getContentResolver(), uri);
			bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
				decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
				int width = info.getSize().getWidth();
				int height = info.getSize().getHeight();
				// The scale is capped at 1, so small images are never enlarged; 4000x3000 gives
				// 0.4 and a target of 1600x1200, and Math.max keeps each side at least one pixel.
				float scale = Math.min(1f, (float) PHOTO_SIZE
						/ Math.max(width, height));
				decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
						Math.max(1, Math.round(height * scale)));
			});
		} catch (IOException | SecurityException error) {
			// Decode failures and security refusals from the content resolver are both rethrown as
			// one user message, with the cause kept.
			throw new IOException(
					"Не удалось открыть фото. Выберите другое фото или скриншот.",
					error);
		}
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			// Quality 88 is used in both branches; API 30 and later take WEBP_LOSSY, and older
			// levels take the plain WEBP format.
			Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= 30
					? Bitmap.CompressFormat.WEBP_LOSSY
					: Bitmap.CompressFormat.WEBP;
			if (!bitmap.compress(format, 88, output)
					|| output.size() > PHOTO_LIMIT) {
				throw new IOException("Не удалось подготовить фото. Выберите другое.");
			}
			// The preview is scaled from the already reduced bitmap; 1600x1200 gives a scale of
			// 0.3 and a 480x360 preview.
			float scale = Math.min(1f, (float) PREVIEW_SIZE
					/ Math.max(bitmap.getWidth(), bitmap.getHeight()));
			Bitmap preview = Bitmap
					.createScaledBitmap(bitmap,
							Math.max(1, Math.round(bitmap.getWidth() * scale)),
							Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			// On this path the type is always image/webp, whatever the source format was.
			return new Photo(output.toByteArray(), "image/webp", preview);
		}
	}

	/**
	 * Reads in 8 KiB chunks and throws before writing a chunk that would pass PHOTO_LIMIT, so the
	 * buffer never grows past the limit; a null stream from the resolver also throws.
	 */
	private static byte[] readPhoto(Context context, Uri uri) throws IOException {
		try (InputStream input = context.getContentResolver().openInputStream(uri);
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			if (input == null) {
				throw new IOException("Фото недоступно.");
			}
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1) {
				if (output.size() + read > PHOTO_LIMIT) {
					throw new IOException("Фото должно быть до 5 МБ.");
				}
				output.write(buffer, 0, read);
			}
			return output.toByteArray();
		}
	}

	/**
	 * The connection must not have been used yet, because the method and headers are set here. An
	 * update sends PATCH and expects 200, and a create sends POST and expects 201; any other code
	 * is read from the error stream.
	 */
	static JSONObject submit(HttpURLConnection connection, String cookie,
			Map<String, String> fields, List<Photo> photos, boolean update)
			throws Exception {
		connection.setRequestMethod(update ? "PATCH" : "POST");
		connection.setRequestProperty("Cookie", cookie);
		writeMultipart(connection, fields, photos, "photos");
		boolean success = connection.getResponseCode() == (update ? 200 : 201);
		try (InputStream input = success ? connection.getInputStream()
				: connection.getErrorStream()) {
			if (input == null) {
				throw new IOException("Сервер не подтвердил отправку.");
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			// The body is parsed as JSON on both success and failure, so a reply that is not JSON
			// ends in a JSON exception rather than the fallback message.
			JSONObject data = new JSONObject(body.toString("UTF-8"));
			if (!success) {
				throw new IOException(data.optString("error",
						"Сервер не подтвердил отправку."));
			}
			// Throws if a successful reply has no listing object.
			return data.getJSONObject("listing");
		}
	}

	static void writeMultipart(HttpURLConnection connection,
			Map<String, String> fields, List<Photo> photos, String fileField)
			throws IOException {
		// A random UUID in the boundary makes a clash with field text or photo bytes very
		// unlikely.
		String boundary = "velvatra-" + UUID.randomUUID();
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		connection.setDoOutput(true);
		// Chunked streaming sends the body as it is written, with no Content-Length worked out
		// ahead of time.
		connection.setChunkedStreamingMode(8192);
		try (OutputStream output = connection.getOutputStream()) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				output.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\""
						+ field.getKey() + "\"\r\n\r\n"
						+ field.getValue() + "\r\n").getBytes(
								StandardCharsets.UTF_8));
			}
			for (Photo photo : photos) {
				// Every photo part uses the same field name and the filename "photo", with the
				// bytes written raw after its headers.
				output.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\""
						+ fileField + "\"; filename=\"photo\"\r\n"
						+ "Content-Type: " + photo.type() + "\r\n\r\n")
								.getBytes(StandardCharsets.UTF_8));
				output.write(photo.data());
				output.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// The closing boundary ends the body; closing the stream in try-with-resources
			// completes the request before submit asks for the response code.
			output.write(("--" + boundary + "--\r\n").getBytes(
					StandardCharsets.UTF_8));
		}
	}
}
