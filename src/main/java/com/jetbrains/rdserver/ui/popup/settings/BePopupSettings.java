/*
 * Gathers how a popup shown on a client is set up, from setter calls made while the popup and its
 * builder are configured, and turns that into the popup's client model in getBeModel. getBeModel
 * hands this object to the content provider, so the provider can read the session, and then fills
 * the model with the title text, position context, size and flags. It also watches the model's
 * result, so getOk reports how the client closed the popup. Fields without an initializer start
 * null or false, so a popup that sets nothing is not modal, resizable or movable, but is focusable
 * and cancels on outside clicks.
 */
package com.jetbrains.rdserver.ui.popup.settings;

import com.intellij.openapi.client.ClientAppSession;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.util.Processor;
import com.jetbrains.ide.model.uiautomation.BeControl;
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom;
import com.jetbrains.ide.model.uiautomation.DialogResult;
import com.jetbrains.rd.ide.model.BeAbstractPopup;
import com.jetbrains.rd.ide.model.BePopupPositionContext;
import com.jetbrains.rd.ui.bedsl.dsl.DslKt;
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes;
import com.jetbrains.rd.util.lifetime.Lifetime;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.JComponent;
import kotlin.Unit;

/** How a popup shown on a client is set up, from the calls on the popup and its builder; made into the popup's client model. */
public class BePopupSettings {
  /** The icons of the popup's title when it is active and inactive. */
  public record TitleIcon(Icon regular, Icon inactive) {}

  private final ClientAppSession session;
  /**
   * A copy-on-write list, so a listener added or removed while the list is being walked doesn't
   * disturb that walk.
   */
  private final Collection<JBPopupListener> popupListeners = new CopyOnWriteArrayList<>();
  private final TitleIcon titleIcon = new TitleIcon(null, null);
  /**
   * Held as a label control built by setTitle; getBeModel reads its text back for the model.
   */
  private BeControl title;
  private String adText, speedSearchEmptyText, dimensionServiceKey;
  private Dimension size, minimumSize;
  private BePopupPositionContext context;
  private Component owner, leftToolbarComponent;
  private JComponent footer;
  private ActiveComponent rightToolbarComponent;
  private Processor<? super JBPopup> pinCallback;
  private Computable<Boolean> cancelCallback;
  /**
   * The ok field changes only in the result subscription in getBeModel.
   */
  private boolean modal, requestFocus, resizable, movable, useKeyForXYLocation, speedSearchAlwaysShown, cancelOnOtherWindowOpen, ok;
  private boolean focusable = true, cancelKeyEnabled = true, cancelOnClickOutside = true, cancelOnWindowDeactivation = true;

  public BePopupSettings(ClientAppSession session) { this.session = session; }

  /** The popup's client model: its content from the provider and these settings; the client's result decides whether it closes ok. */
  public BeAbstractPopup getBeModel(Lifetime lifetime, AbstractPopup popup, BePopupContentProvider provider) {
    // A null title gives a null title text, and a null size gives the default control size.
    // Otherwise the size is copied as width and height, so a 400x300 Dimension becomes
    // BeControlSizeCustom(400, 300).
    BeAbstractPopup model = new BeAbstractPopup(provider.createContent(this, popup, lifetime), context,
      title == null ? null : DslKt.getText(title), adText,
      size == null ? BeControlSizes.INSTANCE.getDefaultSize() : new BeControlSizeCustom(size.width, size.height),
      resizable, movable, modal, requestFocus, cancelOnClickOutside);
    // The subscription lasts as long as the given lifetime. Each result the client sends
    // overwrites ok: DialogResult.OK sets it true, and any other result sets it false, so ok
    // follows the last result.
    model.getResult().advise(lifetime, result -> {
      ok = result == DialogResult.OK;
      // The Kotlin callback is typed to return Unit, so the Java lambda has to return
      // Unit.INSTANCE.
      return Unit.INSTANCE;
    });
    return model;
  }

  public ClientAppSession getSession() { return session; }
  public Collection<JBPopupListener> getPopupListeners() { return popupListeners; }
  public TitleIcon getTitleIcon() { return titleIcon; }
  public BeControl getTitle() { return title; }
  /**
   * A null title clears the title; any other string is wrapped in a label control.
   */
  public void setTitle(String title) { this.title = title == null ? null : DslKt.label(title); }
  public String getAdText() { return adText; }
  public void setAdText(String adText) { this.adText = adText; }
  public String getSpeedSearchEmptyText() { return speedSearchEmptyText; }
  public void setSpeedSearchEmptyText(String text) { speedSearchEmptyText = text; }
  public boolean getSpeedSearchAlwaysShown() { return speedSearchAlwaysShown; }
  public void setSpeedSearchAlwaysShown(boolean shown) { speedSearchAlwaysShown = shown; }
  public Dimension getSize() { return size; }
  public void setSize(Dimension size) { this.size = size; }
  public Dimension getMinimumSize() { return minimumSize; }
  public void setMinimumSize(Dimension minimumSize) { this.minimumSize = minimumSize; }
  public BePopupPositionContext getContext() { return context; }
  public void setContext(BePopupPositionContext context) { this.context = context; }
  public Component getOwner() { return owner; }
  public void setOwner(Component owner) { this.owner = owner; }
  public boolean isModal() { return modal; }
  public void setModal(boolean modal) { this.modal = modal; }
  public boolean getRequestFocus() { return requestFocus; }
  public void setRequestFocus(boolean requestFocus) { this.requestFocus = requestFocus; }
  public boolean getCancelOnClickOutside() { return cancelOnClickOutside; }
  public void setCancelOnClickOutside(boolean cancel) { cancelOnClickOutside = cancel; }
  public boolean getCancelOnOtherWindowOpen() { return cancelOnOtherWindowOpen; }
  public void setCancelOnOtherWindowOpen(boolean cancel) { cancelOnOtherWindowOpen = cancel; }
  public boolean getFocusable() { return focusable; }
  /**
   * Stays false until a model built by getBeModel receives DialogResult.OK from the client.
   */
  public boolean getOk() { return ok; }
  public void setFooter(JComponent footer) { this.footer = footer; }
  public void setPinCallback(Processor<? super JBPopup> callback) { pinCallback = callback; }
  public void setResizable(boolean resizable) { this.resizable = resizable; }
  public void setMovable(boolean movable) { this.movable = movable; }
  public void setDimensionServiceKey(String key) { dimensionServiceKey = key; }
  public void setUseKeyForXYLocation(boolean use) { useKeyForXYLocation = use; }
  public void setLeftToolbarComponent(Component component) { leftToolbarComponent = component; }
  public void setRightToolbarComponent(ActiveComponent component) { rightToolbarComponent = component; }
  public void setCancelKeyEnabled(boolean enabled) { cancelKeyEnabled = enabled; }
  public void setCancelCallback(Computable<Boolean> callback) { cancelCallback = callback; }
  public void setCancelOnWindowDeactivation(boolean cancel) { cancelOnWindowDeactivation = cancel; }
}
