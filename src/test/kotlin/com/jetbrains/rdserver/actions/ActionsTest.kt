/*
 * Tests how the backend dumps an action update session's caches for a target group, and how the
 * registration host sends action models to a controller client. Each test registers its actions
 * through register, and tearDown unregisters them and closes the host. JUnit Jupiter makes a new
 * instance for each test by default, so every test gets its own TestHost and controller session
 * from the field initializers. The dump and registration tests expect actions whose remote
 * behavior is FrontendOnly to be left out.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionImpl
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class ActionsTest {
  private val host = TestHost()
  private val session: ClientAppSession = host.connect(ClientType.CONTROLLER).appSession
  private val registered = ArrayList<String>()

  private open class TextAction(text: String) : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) = Unit
  }

  /**
   * Reports FrontendOnly behavior. The dump and registration tests expect such actions to be
   * dropped.
   */
  private class FrontendAction : TextAction("frontend"), ActionRemoteBehaviorSpecification {
    override val behavior get() = ActionRemoteBehavior.FrontendOnly
  }

  /**
   * The id is recorded so tearDown unregisters it even when an assertion fails later.
   */
  private fun <T : AnAction> register(id: String, action: T): T = action.also {
    ActionManager.getInstance().registerAction(id, it)
    registered += id
  }

  @AfterEach
  fun tearDown() {
    // Actions are unregistered before the host and its session are closed.
    registered.forEach(ActionManager.getInstance()::unregisterAction)
    host.close()
  }

  private fun dump(updateSession: SuspendingUpdateSessionImpl, target: ActionGroup) = runBlocking {
    dumpUpdateSessionCaches(updateSession, session, BackendActionConverter(session), BackendActionConverter.Options(), target)
  }

  /**
   * Fills a fresh update session by asking each group for its children and each child for its
   * presentation. The groups themselves are not presented, which is why the second test presents
   * its group separately.
   */
  private fun updated(vararg groups: ActionGroup) = SuspendingUpdateSessionImpl(DataContext.EMPTY_CONTEXT).also { updateSession ->
    runBlocking { groups.forEach { group -> updateSession.children(group).forEach { updateSession.presentation(it) } } }
  }

  @Test
  fun `dump gives the presentations, the group's children without frontend-only ones and inline actions`() {
    // The update puts a list of inline actions in the presentation's client property. The dump is
    // expected to report it in its third part, under the owning action's id.
    val first = register("test.first", object : TextAction("first") {
      override fun update(e: AnActionEvent) = e.presentation.putClientProperty(ActionUtil.INLINE_ACTIONS, listOf(TextAction("inline")))
    })
    val second = register("test.second", TextAction("second"))
    val group = register("test.group", DefaultActionGroup(first, Separator(), second, FrontendAction()))

    val (presentations, groups, inline) = dump(updated(group), group)

    // The group sets no text, so its entry is null. The unregistered FrontendAction has no entry
    // at all.
    assertEquals(mapOf("test.first" to "first", "test.second" to "second", "test.group" to null),
                 presentations.associate { it.id to it.presentation.text })
    val children = groups.single { it.id == "test.group" }.children
    // Four children go in and three come out. The separator stays as a child with null text, and
    // the frontend-only action is dropped.
    assertEquals(listOf("first", null, "second"), children.map { it.presentation.text })
    assertEquals("inline", inline.single { it.id == "test.first" }.children.single().presentation.text)
  }

  @Test
  fun `a target group that gave nothing or lost a wrapped group logs an error`() {
    val errors = ArrayList<LogRecord>()
    // A java.util.logging logger under the "#" plus class-name category; only SEVERE records are
    // collected.
    val log = Logger.getLogger("#" + BackendAsyncActionHost::class.java.name)
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { if (record.level == Level.SEVERE) errors += record }
      override fun flush() = Unit
      override fun close() = Unit
    }
    log.addHandler(handler)
    try {
      // A target group with nothing cached in an empty update session is expected to log exactly
      // one error.
      dump(updated(), DefaultActionGroup())
      assertEquals(1, errors.size)

      val group = register("test.updated", DefaultActionGroup(TextAction("child")))
      val missing = register("test.missing", DefaultActionGroup())
      // This time the group itself is presented too. The composite wrapping it should then dump it
      // once, with no new error.
      val updateSession = updated(group).also { runBlocking { it.presentation(group) } }
      val presentations = dump(updateSession, CompositeIdWrapperGroup("test.composite", listOf(group))).first
      assertEquals(1, errors.size)
      assertEquals(1, presentations.count { it.id == "test.updated" })

      // The missing group was never updated, so wrapping it alongside the updated one adds the
      // second error.
      dump(updateSession, CompositeIdWrapperGroup("test.composite", listOf(group, missing)))
      assertEquals(2, errors.size)
    }
    finally {
      // Removing the handler in finally keeps it from catching records in later tests.
      log.removeHandler(handler)
    }
  }

  private fun startRegistration(): LinkedBlockingQueue<List<ActionRegistrationModel>> {
    val fired = LinkedBlockingQueue<List<ActionRegistrationModel>>()
    // The subscription comes before the service is requested, so a batch sent as the host is
    // created is caught. Each fired list is queued.
    session.protocol.asyncActionsModel.registerActions.advise(Lifetime.eternal) { fired += it }
    session.service<BackendActionsRegistrationHost>()
    return fired
  }

  @Test
  fun `the registry sends every registered action`() {
    register("test.registry.a", TextAction("a"))
    register("test.registry.b", TextAction("b"))
    register("test.registry.frontend", FrontendAction())

    // poll waits up to ten seconds, and `!!` fails the test if no batch arrived.
    val models = startRegistration().poll(10, TimeUnit.SECONDS)!!.associate { it.id to it.presentation.text }

    assertEquals("a", models["test.registry.a"])
    assertEquals("b", models["test.registry.b"])
    assertEquals(false, "test.registry.frontend" in models)
  }

  @Test
  fun `changing an action's text pushes its new model`() {
    val action = register("test.changed", TextAction("old"))
    val fired = startRegistration()
    // The first batch is drained, so the next poll can only see what the text change sends.
    fired.poll(10, TimeUnit.SECONDS)!!

    action.templatePresentation.text = "new"

    // The change is expected to send a batch with exactly one model, the changed action's.
    val model = fired.poll(10, TimeUnit.SECONDS)!!.single()
    assertEquals("test.changed" to "new", model.id to model.presentation.text)
  }
}
