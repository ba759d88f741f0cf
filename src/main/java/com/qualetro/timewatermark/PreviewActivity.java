/*
 * Shows a zoomable image preview. onCreate inflates the layout, attaches a PhotoViewAttacher to
 * the image view and starts SampleLoadTask. A result with request code 0 and result code 1 that
 * carries a "picPath" extra is loaded into the view. onDestroy releases the attacher and clears
 * the external cache.
 */
package com.qualetro.timewatermark;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.qualetro.timewatermark.util.WatermarkUtils;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewActivity extends Activity {
	private PhotoViewAttacher attacher = null;
	
	private ImageView photoView;
	
	/**
	 * This must run before any call to loadPicture, because that method uses both photoView and
	 * attacher.
	 */
	private void setupPhotoView() {
		photoView = this.findViewById(R.id.photo_view);
		attacher = new PhotoViewAttacher(photoView);
		attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
		attacher.setZoomable(true);
	}
	
	private void loadPicture(String picPath) {
		// A null or empty path leaves the current image in place.
		if (TextUtils.isEmpty(picPath)) {
			return;
		}
		
		// Clearing the drawable first makes the view reload the file even when the path matches
		// the previous one.
		photoView.setImageDrawable(null);
		photoView.setImageURI(Uri.fromFile(new File(picPath)));
		// Recomputes the zoom matrix for the new drawable's size, so FIT_CENTER applies to the new
		// picture.
		attacher.update();
		photoView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == 1) {
			if (data == null) {
				return;
			}
			String picPath = data.getStringExtra("picPath");
			loadPicture(picPath);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_preview);
		
		setupPhotoView();
		
		new SampleLoadTask(this).execute();
	}
	
	@Override
	protected void onDestroy() {
		if (attacher != null) {
			// The null check covers a destroy that happens before setupPhotoView has run.
			attacher.cleanup();
		}
		WatermarkUtils.clearExternalCache(this);
		super.onDestroy();
	}
}
