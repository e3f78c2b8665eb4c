/*
 * When a search finds nothing, the results page shows a report view; tapping it posts a wantbook
 * form and toasts the outcome. The first keyword holds a quote and an ampersand, and the logged
 * JSON shows each of them replaced by a space. With the server stopped, the toast starts with
 * "提交失败".
 */
package cn.zenrevik.offprint.search;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.SearchFragment;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WantBookTest {

	@Test
	public void emptyResultReportsTheWantedBookAndToastsTheOutcome() {
		MainActivity m = Steps.start();
		SearchFragment s = Steps.openSearch(m);
		View report = emptyResultReport(m, s, "红\"楼&梦");
		report.performClick();
		assertTrue(Host.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// The first logged form is the report posted by the tap above.
		Map<String, String> form = Host.server().loggedForms().get(0);
		assertEquals("wantbook", form.get("act"));
		assertEquals("{\"我想要的书\":{\"BookName\":\"红 楼 梦\"}}", form.get("data"));
		// After a successful report the results fragment is gone.
		assertNull(Steps.at(m, R.id.search_result_layout));

		report = emptyResultReport(m, s, "石头记");
		// The report view is found while the server runs, and the server stops only afterwards, so
		// only the submission fails.
		Host.stopServer();
		report.performClick();
		assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("提交失败"), 20000));
	}

	private static View emptyResultReport(MainActivity m, SearchFragment s, String keyword) {
		Steps.search(s, keyword);
		Fragment results = Steps.at(m, R.id.search_result_layout);
		View report = results.getView().findViewById(R.id.txt_quick_report);
		// The report view shows only after the empty result arrives, hence the wait.
		assertTrue(Host.waitFor(report::isShown, 20000));
		return report;
	}
}
