// Stand-in for the host IDE's popup: content shown over an owner component, with listeners, a final runnable and an ok flag.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.awt.RelativePoint;
import java.awt.*;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps a popup's state in flags and opens no window, unlike the host IDE's popup: each show
 * method only sends beforeShown to the listeners, runs beforeShow and sets visible, whatever owner
 * or point it gets. The caption, ad text, focus, minimum size and speed search setters do nothing,
 * getBestPositionFor gives the origin, getCurrentWindow ignores the project, and cancel reports
 * the ok flag once.
 */
public class AbstractPopup implements JBPopup {
  private final List<JBPopupListener> listeners = new CopyOnWriteArrayList<>();
  private final JComponent content;
  protected Project myProject;
  private Dimension size;
  private Runnable finalRunnable;
  private boolean ok;
  private boolean visible;
  private boolean canceled;
  private boolean disposed;

  public AbstractPopup() {
    this(new JPanel());
  }

  public AbstractPopup(JComponent content) {
    this.content = content;
  }

  public static Window getCurrentWindow(Project project) {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  public void addListener(JBPopupListener listener) { listeners.add(listener); }
  public void removeListener(JBPopupListener listener) { listeners.remove(listener); }
  public JComponent getContent() { return content; }
  public JComponent getComponent() { return getContent(); }
  public Project getProject() { return myProject; }
  public CaptionPanel getTitle() { return new CaptionPanel(); }
  public void setCaption(String title) {}
  public void setAdText(String s, int alignment) {}
  public boolean isModalContext() { return false; }
  public void setFinalRunnable(Runnable finalRunnable) { this.finalRunnable = finalRunnable; }
  public void setRequestFocus(boolean requestFocus) {}
  public void setMinimumSize(Dimension size) {}
  public void setSpeedSearchAlwaysShown() {}
  public void setSpeedSearchEmptyText(String text) {}
  public void setOk(boolean ok) { this.ok = ok; }
  public boolean isVisible() { return visible; }
  public boolean isPersistent() { return false; }
  public boolean isFocused() { return false; }
  public boolean isNativePopup() { return false; }
  public boolean canShow() { return !visible && !disposed; }
  public Dimension getSize() { return size; }
  public void setSize(Dimension size) { this.size = size; }
  public void pack(boolean width, boolean height) { size = content.getPreferredSize(); }
  public void moveToFitScreen() {}
  public Point getBestPositionFor(DataContext dataContext) { return new Point(); }

  /** A hook run before the popup is shown. */
  protected void beforeShow() {}

  public void show(@NotNull Component owner) {
    for (JBPopupListener listener : listeners) listener.beforeShown(new LightweightWindowEvent(this));
    beforeShow();
    visible = true;
  }

  public void show(RelativePoint point) { show(point.getComponent()); }
  public void showInCenterOf(Component component) { show(new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2))); }
  public void showUnderneathOf(Component component) { show(new RelativePoint(component, new Point(0, component.getHeight()))); }
  public void showUnderneathOf(Component component, boolean useAlignment) { showUnderneathOf(component); }
  public void showInScreenCoordinates(Component owner, Point point) { show(owner); }
  public void showInBestPositionFor(DataContext dataContext) { show(dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)); }
  public void showInBestPositionFor(Editor editor) { show(editor.getContentComponent()); }
  public void showInFocusCenter() { show(WindowManager.getInstance().getFocusedComponent(getProject())); }
  public void showCenteredInCurrentWindow(Project project) { show(getCurrentWindow(project)); }
  protected void showImpl(PopupShowOptionsBuilder showOptions) { show(showOptions.build().getOwner()); }

  public void closeOk(InputEvent e) {
    setOk(true);
    cancel(e);
  }

  public void cancel() { cancel(null); }

  /** Hides the popup once: tells the listeners with the ok flag, runs the final runnable and disposes it. */
  public void cancel(InputEvent e) {
    if (canceled) return;
    canceled = true;
    visible = false;
    for (JBPopupListener listener : listeners) listener.onClosed(new LightweightWindowEvent(this, ok));
    if (finalRunnable != null) finalRunnable.run();
    dispose();
  }

  public boolean isDisposed() { return disposed; }

  @Override
  public void dispose() {
    disposed = true;
    visible = false;
  }
}
