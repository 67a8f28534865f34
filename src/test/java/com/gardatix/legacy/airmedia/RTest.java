package com.gardatix.legacy.airmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {

	/**
	 * Each R.java field whose resource ships must be that resource: a resource shipped without its
	 * pin in public.xml, or pinned to another field's value, is found under another id. Fields whose
	 * resource doesn't ship are skipped.
	 */
	@Test
	public void shippedResourcesHaveTheirRJavaIds() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		int shipped = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			if (type == R.styleable.class)
				continue;
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				String what = type.getSimpleName() + "/" + f.getName();
				int found = res.getIdentifier(f.getName(), type.getSimpleName(), pkg);
				if (found == 0)
					continue;
				assertEquals(what, Integer.toHexString(id), Integer.toHexString(found));
				assertEquals(what, f.getName(), res.getResourceEntryName(id));
				assertEquals(what, type.getSimpleName(), res.getResourceTypeName(id));
				shipped++;
			}
		}
		assertTrue("no resource of R.java ships", shipped > 0);
	}
}
