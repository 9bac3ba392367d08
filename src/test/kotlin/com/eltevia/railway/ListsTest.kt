/*
 * Robolectric tests of the issue list, an issue's action list and the contact list, each signing
 * in on a fresh backend and switching bottom tabs with App.tab. Rows are read through their view
 * holders once RecyclerView has bound them. The fixed 360 by 800 dp screen keeps that layout the
 * same from run to run.
 */
package com.eltevia.railway

import android.graphics.Typeface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.eltevia.core.data.IssueAction
import com.eltevia.railway.App.text
import com.eltevia.railway.ui.activity.IssueActionActivity
import com.eltevia.railway.ui.adapter.ContactsItemAdapter
import com.eltevia.railway.ui.adapter.IssueActionItemAdapter
import com.eltevia.railway.ui.adapter.IssueItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issues, an issue's actions, and contacts, with their empty panels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ListsTest {
    @Before
    fun setUp() = App.reset()

    @Test
    fun issuesShowStatusDateAndUnreadInBoldAndOpenTheirActions() {
        val main = App.signIn()
        App.tab(main, R.id.navigation_issue)
        val recycler = main.findViewById<RecyclerView>(R.id.recycle_issue)
        // A holder at position 1 means both issues are bound. The first row is read, so it is
        // drawn in normal style with status O; the second is unread, so it is bold with status C.
        App.waitUntil("the issues") { recycler.findViewHolderForAdapterPosition(1) != null }
        val read = recycler.findViewHolderForAdapterPosition(0) as IssueItemAdapter.IssueItemViewHolder
        val unread = recycler.findViewHolderForAdapterPosition(1) as IssueItemAdapter.IssueItemViewHolder
        assertEquals(listOf("O", "2026-12-10", "14:05:00", "Hà Nội - Hải Phòng Km 12+300"),
            listOf(read.txtIssueStatus.text, read.txtCreateDate.text, read.txtCreateTime.text, read.txtRouteName.text).map(CharSequence::toString))
        assertEquals(Typeface.NORMAL, read.txtIssueName.typeface.style)
        assertEquals("C", unread.txtIssueStatus.text.toString())
        assertEquals(Typeface.BOLD, unread.txtIssueName.typeface.style)

        // Clicking the unread row starts IssueActionActivity. Its five actions have types 0, 1, 1,
        // 2, 1. Their labels are the open, forward and accept strings, then the action's own text,
        // then the complete string.
        unread.itemView.performClick()
        val detail = App.next() as IssueActionActivity
        val actions = detail.findViewById<RecyclerView>(R.id.recycle_issue_action)
        App.waitUntil("the actions") { actions.adapter!!.itemCount == 5 }
        assertEquals("SC-001: Cần chắn không hạ", text(detail, R.id.lbl_issue_content))
        assertEquals("Phòng ban: Phòng Kỹ thuật", text(detail, R.id.lbl_department))
        assertEquals("C", text(detail, R.id.lbl_issue_status))
        val contents = (0 until 5).map {
            (actions.findViewHolderForAdapterPosition(it) as IssueActionItemAdapter.IssueItemViewHolder).lblContent.text.toString()
        }
        assertEquals(listOf(R.string.issue_open, R.string.issue_forward, R.string.issue_accept).map(detail::getString) +
            listOf("Đã cử đội sửa chữa", detail.getString(R.string.issue_complete)), contents)
        assertEquals(listOf("0", "1", "1", "2", "1"), (actions.adapter as IssueActionItemAdapter).actions.map(IssueAction::type))

        // The opened issue reads as read from now on.
        App.tab(main, R.id.navigation_monitor)
        App.tab(main, R.id.navigation_issue)
        App.waitUntil("the issues again") {
            val list = main.findViewById<RecyclerView>(R.id.recycle_issue)
            (list.adapter as IssueItemAdapter).issues.let { it.size == 2 && it.all { issue -> issue.is_read } }
        }
    }

    @Test
    fun contactsListTheOrganisation() {
        val main = App.signIn()
        App.tab(main, R.id.navigation_contacts)
        val recycler = main.findViewById<RecyclerView>(R.id.recycle_contacts)
        App.waitUntil("the contacts") { recycler.findViewHolderForAdapterPosition(0) != null }
        val contact = recycler.findViewHolderForAdapterPosition(0) as ContactsItemAdapter.ViewHolder
        assertEquals(listOf("Bình Trần", "0987654321", "Điện"),
            listOf(contact.lbFullName.text, contact.lbPhone.text, contact.lbSpecialize.text).map(CharSequence::toString))
        // Exactly one contact is listed, so the empty panel stays gone.
        assertEquals(1, recycler.adapter!!.itemCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.pnl_empty_contact).visibility)
    }

    @Test
    fun userWithNoIssuesOrContactsSeesTheEmptyPanels() {
        // This user has no issues and no contacts, so each tab shows its empty panel instead of
        // rows.
        val main = App.signIn("cuong.le@example.com", "Railway@789")
        App.tab(main, R.id.navigation_issue)
        App.waitUntil("the empty issues") { main.findViewById<View>(R.id.pnl_empty_issue).visibility == View.VISIBLE }
        App.tab(main, R.id.navigation_contacts)
        App.waitUntil("the empty contacts") { main.findViewById<View>(R.id.pnl_empty_contact).visibility == View.VISIBLE }
    }
}
