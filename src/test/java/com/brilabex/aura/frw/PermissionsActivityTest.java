package com.brilabex.aura.frw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.brilabex.aura.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

	@Test
	public void asksWithAppNameAndRequestsStartupPermissions() {
		PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);

		TextView text = activity.findViewById(R.id.tvPermissionsText);
		assertEquals("Aura needs access to files, phone state and location.", text.getText().toString());

		activity.findViewById(R.id.btnAllowAccess).performClick();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}
}
