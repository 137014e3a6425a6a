/*
 * Tests the backend side of remote settings. BackendRemoteSettingsHost publishes the application's
 * configurables to a client as sessions in remoteSettingsModel, and the client opens, checks and
 * applies pages. NameConfigurable is a one-field page registered as an application configurable,
 * so its name, field and dispose count show what the host did. Each test binds a host for a
 * connected client and plays the client by filling in models on the EDT. tearDown ends the
 * lifetime, unregisters the configurable and closes the host, in that order.
 */
package com.jetbrains.rdserver.options

import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.onEdt
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.swing.JPanel
import javax.swing.JTextField

class RemoteSettingsTest {
  /**
   * isModified compares the field with the stored name. apply refuses a blank field with a
   * ConfigurationException and keeps the old name. reset copies the name into the field, and
   * disposed counts disposeUIResources calls.
   */
  class NameConfigurable : Configurable {
    var name = "old"
    var disposed = 0
    val field = JTextField()
    override fun getDisplayName() = "Name"
    override fun createComponent() = field
    override fun isModified() = field.text != name
    override fun apply() {
      if (field.text.isBlank()) throw ConfigurationException("Name is empty", "Name")
      name = field.text
    }
    override fun reset() { field.text = name }
    override fun disposeUIResources() { disposed++ }
  }

  private val host = TestHost()
  private val lifetime = LifetimeDefinition()
  private val plugins = Disposer.newDisposable()
  /**
   * Registered under plugins, so disposing plugins in tearDown removes it.
   */
  private val configurable = NameConfigurable().also { Configurable.APPLICATION_CONFIGURABLE.registerExtension(it, plugins) }
  /**
   * The page id is the configurable's class name, as the expected ConfigurableInfo shows.
   */
  private val id = NameConfigurable::class.java.name

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    Disposer.dispose(plugins)
    host.close()
  }

  private fun bind(type: ClientType): ClientAppSession = host.connect(type).also {
    // join waits for binding to finish, so the client's session exists when bind returns.
    runBlocking { BackendRemoteSettingsHost(lifetime, it.project, it.appSession).bind().join() }
  }.appSession

  private val ClientAppSession.sessions get() = protocol.remoteSettingsModel.remoteSettingsSessions

  /** The client opens the page [id] and shows its content. */
  private fun RemoteSettingsSession.open(id: String) = ConfigurableModel().also {
    // The model is put into the session's map and given an empty component on the EDT; the tests
    // then read the content the backend set on it.
    onEdt {
      configurablesModels[id] = it
      it.contentComponent.set(ConfigurableComponent())
    }
  }

  /**
   * Reads the control from the opened page's content; the !! and the cast fail if no such content
   * was set.
   */
  private val ConfigurableModel.control get() = (contentComponent.value!!.content.value as BeControlConfigurableComponentContent).control

  @Test
  fun `the controller's dialog shows a registered page, applies it and closes`() {
    val client = bind(ClientType.CONTROLLER)
    val session = client.sessions.values.single()
    assertEquals(listOf(ConfigurableInfo(id, "Name")), session.configurablesInfos)
    val model = session.open(id)
    // The control's data id leads back to the Swing panel built on the backend, whose first child
    // is the configurable's own field.
    val panel = ConverterStorage.getInstance(client).tryGetComponentByDataId(model.control.dataId.valueOrNull!!) as JPanel
    assertSame(configurable.field, panel.getComponent(0))
    assertTrue(isUnderDirectTransfer(configurable.field))
    assertNotNull(DataManager.getInstance().getDataContext(configurable.field).getData(Settings.KEY))
    // The field shows "old", the stored name, once the page is open.
    assertEquals("old", configurable.field.text)

    onEdt { configurable.field.text = "new" }
    // isModified only changes after the client fires checkIsModified.
    model.checkIsModified.fire()
    assertTrue(model.isModified.value)
    model.apply.fire()
    assertEquals("new", configurable.name)

    onEdt { configurable.field.text = "newer" }
    // Applying the whole session applies the page again and disposes its UI once.
    session.apply.fire()
    assertEquals("newer", configurable.name)
    assertEquals(1, configurable.disposed)

    // An unknown id opens as a label instead of a page.
    assertTrue(session.open("missing").control is BeLabel)
  }

  @Test
  fun `a guest gets an empty session`() {
    // A guest's single session lists no pages at all.
    assertEquals(emptyList<ConfigurableInfo>(), bind(ClientType.GUEST).sessions.values.single().configurablesInfos)
  }

  @Test
  fun `an apply error is shown, and a plug-in change replaces the session once the client lets it go`() {
    val client = bind(ClientType.CONTROLLER)
    val session = client.sessions.values.single()
    val model = session.open(id)
    // A blank field makes apply throw, so the name stays "old" and the message appears in
    // shownMessages.
    onEdt { configurable.field.text = " " }
    model.apply.fire()
    assertEquals("old", configurable.name)
    assertTrue(Messages.shownMessages.last().contains("Name is empty"))

    // Loading any plug-in only marks the session as planned for disposal; it stays in place while
    // the client still holds it.
    application.messageBus.syncPublisher(DynamicPluginListener.TOPIC).pluginLoaded(object : IdeaPluginDescriptor {})
    // An empty EDT task waits for the work queued by the listener before the flag is read.
    onEdt {}
    assertTrue(session.plannedToDispose.value)
    assertSame(session, client.sessions.values.single())
    // Once the client allows disposal, a new session replaces it; the loop polls up to five
    // seconds, and the new session lists the page again.
    session.canBeDisposed.set(true)
    val deadline = System.currentTimeMillis() + 5000
    while (client.sessions.values.single() === session && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertEquals(listOf(ConfigurableInfo(id, "Name")), client.sessions.values.single().configurablesInfos)
  }
}
