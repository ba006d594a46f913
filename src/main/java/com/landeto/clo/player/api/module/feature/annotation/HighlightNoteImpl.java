package com.landeto.clo.player.api.module.feature.annotation;

import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landeto.clo.R;
import com.landeto.clo.player.api.module.EPubModule;
import com.landeto.clo.utils.LocationRect;
import com.landeto.otto.EventBus;
import com.landeto.otto.event.ConfigurationChangedEvent;
import com.landeto.otto.event.PageFinishedEvent;
import com.landeto.otto.event.UGCCacheEvent;
import com.landeto.otto.event.UGCLoadRequestEvent;
import com.landeto.otto.event.UGCResultEvent;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.siegmann.epublib.domain.SpineReference;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighlightNoteImpl extends EPubModule implements IHighlightNote {

  static final String JS_INTERFACE_NAME = "NativeUI";
  static final int SPACER_TOP = 50;
  static final int SPACER_BOTTOM = 50;
  static final int NOTE_TOP_OFFSET = 15;
  static final String LEFT = "left";
  static final String TOP = "top";
  static String DEFAULT_COLOR = "yellow";
  static final int POINTER_DOWN = 0;
  static final int POINTER_UP = 1;
  static final int POINTER_NONE = 2;
  static final String POINTER_DIRECTION = "pointerDirection";
  static final String POINTER_POSITION = "pointerPosition";
  private static final Logger log = LoggerFactory.getLogger(HighlightNoteImpl.class);
  private GestureDetector gestureDetector;
  private String jsToExecute;
  private boolean isCreatingNote = false;
  private boolean isCreatingHighlight = false;
  private boolean isColorSelected = false;
  private boolean isScrolling = false;
  private boolean isCreatingNoteWithDefaultColor = false;
  private String COLOR_1;
  private String COLOR_2;
  private String COLOR_3;
  private String COLOR_4;
  private String[] COLOR_LOOKUP;

  /**
   * note button and the color buttons of the annotation menu
   */
  private Button note, colorButton1, colorButton2, colorButton3, colorButton4;

    /* tracks the current color being manipulated by the user. Set to the javascript color
    * from the showHighlightUI and selectionChanged callbacks, set to the default color during touch hilite actions
     */

  /**
   * gui position in webview of javascript selection rectangle
   */
  private LocationRect locationRect;

  private String currentColor = DEFAULT_COLOR;

    /* tracks the color of the selection being manipulated by the user.
    * Set from the showHighlightUI and selectionChanged callback, and
     * used as fallback value if user hasn't set the currentColor*/

  private String jsColor = "none";

  /* The annotations view, inflated from the annotation layout */
  private LinearLayout annotationView;

  private WebView webview;

  /* document width and height reported by javascript */
  private float docWidth = 0;
  private float docHeight = 0;

    /* the native note ui views, stashed during creation */
  private RelativeLayout noteContainer;
  private FrameLayout noteDialog;
  private Editable noteText;

  /* spine index of the current page */
  private int currentSpineIndex;

  public HighlightNoteImpl(Activity context) throws IOException {
        /*Set the name of the native javascript interface*/
    super(context, JS_INTERFACE_NAME);
    // Must stay paired with the unregister in close(), or the bus keeps delivering events to a
    // closed module.
    EventBus.getInstance().register(this);
    log.info("HighlightNoteModuleImpl(context={})", context);
  }

  @Override public void close() {
    EventBus.getInstance().unregister(this);
    super.close();
  }

  private boolean shouldInitModule() {
        /* if webview in uninitialized, do it then */
    if (webview == null) {
      initModule();
      return true;
    }
    return false;
  }

  private void initModule() {
    log.debug("HighlightNoteImpl initModule()");
    webview = dataSource.getWebView();
    context.runOnUiThread(new Runnable() {
      @Override public void run() {
        setupAnnotationMenu();
        gestureDetector = new GestureDetector(context, new GestureListener());
        addTouchListenersForScroll();
      }
    });
  }

  @JavascriptInterface @Override
  public void showHighlightUI(String bRect, float width, float height, String color, String text) {
    // Lazily initialized on the first javascript callback. The webview is taken at once, but the
    // menu and gesture setup are posted to the UI thread, because bridge methods run on a WebView
    // background thread.
    shouldInitModule();
         /* get snapshot of highlighted text */
    if (text != null && !text.equals("undefined") && !text.equals("null")) {
      noteText = new SpannableStringBuilder(text);
    }
        /* get rectangle of highlighted text location */
    setLocationRectangle(bRect);
         /* get snapshot of doc width and height */
    docWidth = width;
    docHeight = height;

    log.debug("SHOWHIGHLIGHTUI " + getLocationRectangle().top + " " + getLocationRectangle().left);
    log.debug("........color " + color);
    log.debug(".........text " + text);

        /* validate and stash the javascript color */
    currentColor = (color == null || color.equals("undefined")) ? "none" : color;
    jsColor = currentColor;
    if (!jsColor.equals("none")) {
      isColorSelected = true;
    }
         /* show the annotation menu */
    displayAnnotationMenu();
        /* if we're waiting for the ui to set the default color, do it here */
    if (isCreatingNoteWithDefaultColor) {
      sendNoteTextToJavascript(noteText);
      isCreatingNoteWithDefaultColor = false;
    }
  }

  @JavascriptInterface @Override
  public void selectionChanged(String bRect, float width, float height, String color, String text) {
    shouldInitModule();
        /* get rectangle of highlighted text location */
    setLocationRectangle(bRect);
        /* get snapshot of doc width and height */
    docWidth = width;
    docHeight = height;

    log.debug("selectionChanged " + getLocationRectangle().top + " " + getLocationRectangle().left);
    log.debug("........color " + color);
    log.debug(".........text " + text);
        /* get snapshot of text selection */
    if (text != null && !text.equals("undefined") && !text.equals("null")) {
      noteText = new SpannableStringBuilder(text);
    }

    // While scrolling, only the rectangle, size and text are refreshed. The menu stays hidden
    // until the touch listener or the scroll checker shows it.
    if (isScrolling) {
      return;
    }
    currentColor = (color == null || color.equals("undefined")) ? "none" : color;
    jsColor = currentColor;
    displayAnnotationMenu();
    // In note mode the editor text is replaced with the selection text, but only when it is
    // non-empty and a color is already selected.
    if (isCreatingNote && (text != null && !text.equals("undefined"))) {

      final Editable editable = new SpannableStringBuilder(text);
      final EditText ed = (EditText) noteDialog.findViewById(R.id.editText1);
      if (editable.length() > 0 && isColorSelected) {
        context.runOnUiThread(new Runnable() {
          @Override public void run() {

            ed.setText(editable);
          }
        });
      }
    }
  }

  @JavascriptInterface @Override public void hideHighlightUI() {
    log.debug("hideHighlightUI()");
    // The note UI is closed only when a color is selected. The highlight menu is always hidden.
    if (isColorSelected) {
      hideNativeNoteUI();
    }
    hideNativeHighlightUI();
    isCreatingHighlight = false;
    isCreatingNote = false;
  }

  @JavascriptInterface @Override
  public void onSelectionRectangleResult(String bRect, int width, int height) {
    setLocationRectangle(bRect);
    displayAnnotationMenu();
    docWidth = width;
    docHeight = height;
  }

  private void setLocationRectangle (String rectJson) {
    try {
        // Left null when the rectangle JSON cannot be parsed. Every reader takes its fields
        // directly.
        locationRect = LocationRect.beNotJson(rectJson);
    } catch (JSONException e) {
        locationRect = null;
        e.printStackTrace();
    }
  }

  private LocationRect getLocationRectangle () {
    return this.locationRect;
  }

  private void setupAnnotationMenu() {
    if (annotationView == null) {
      annotationView = (LinearLayout) context.getLayoutInflater()
          .inflate(R.layout.annotation, webview, false);
      webview.addView(annotationView);
    }
    COLOR_1 = context.getResources().getString(R.string.color_1);
    COLOR_2 = context.getResources().getString(R.string.color_2);
    COLOR_3 = context.getResources().getString(R.string.color_3);
    COLOR_4 = context.getResources().getString(R.string.color_4);
    // Index 0 is the default color, so button tags "1".."4" map to COLOR_1..COLOR_4, the same tags
    // initColorSelection looks up.
    COLOR_LOOKUP = new String[] { DEFAULT_COLOR, COLOR_1, COLOR_2, COLOR_3, COLOR_4 };

        /* stash entire menu, and the note button */
    colorButton1 = (Button) annotationView.findViewById(R.id.highlight_color1);
    colorButton2 = (Button) annotationView.findViewById(R.id.highlight_color2);
    colorButton3 = (Button) annotationView.findViewById(R.id.highlight_color3);
    colorButton4 = (Button) annotationView.findViewById(R.id.highlight_color4);
    note = (Button) annotationView.findViewById(R.id.create_note);
    clearButtonSelection();

    colorButton1.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        isColorSelected = true;
        setColorSelection(view);
      }
    });

    colorButton2.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        isColorSelected = true;
        setColorSelection(view);
      }
    });

    colorButton3.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        isColorSelected = true;
        setColorSelection(view);
      }
    });

    colorButton4.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        isColorSelected = true;
        setColorSelection(view);
      }
    });

    note.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
                /* Show the note dialog, if no color is set, default to the default color*/
        if (currentColor.equals("none")) {
          currentColor = DEFAULT_COLOR;
          isColorSelected = false;
        }
        displayNoteDialog(noteText);
      }
    });
  }

  private void setColorSelection(View view) {
    // The button tag must be a numeric string in 0..4. Any other tag makes parseInt or the array
    // index throw.
    currentColor = COLOR_LOOKUP[Integer.parseInt((String) view.getTag())];
    setButtonSelection(view);
    // The selection is stashed in the page before the color is sent, so the color applies to the
    // stashed selection.
    stashJavascriptSelection();
    sendJavascriptColorSelection();
  }

  /**
   * Add touch listeners to webview to hide and reshow annotation menu
   */
  private void addTouchListenersForScroll() {
    log.debug("setting touch listeners for webview");
    webview.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, final MotionEvent event) {
        // The detector sees every event first so flings start the scroll checker. Returning false
        // always lets the webview scroll and select normally.
        gestureDetector.onTouchEvent(event);
        if (!isCreatingHighlight) {
          return false;
        } else {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
              if (!isScrolling) {
                // The menu is hidden on the first down or move while the highlight menu is active.
                // isScrolling marks the menu as hidden by scrolling.
                annotationView.setVisibility(View.INVISIBLE);
              }
              isScrolling = true;
              break;
            }
            case MotionEvent.ACTION_UP: {
              log.info("show " + annotationView.getVisibility());
              // The menu is reshown only if this listener hid it; the new selection rectangle is
              // then requested from the page.
              if (isScrolling && (annotationView.getVisibility() == View.INVISIBLE)) {
                                    /* update coordinate view from most recent displayAnnotationMenu call */
                retrieveSelectionRectangleAfterMove();
                isScrolling = false;
              }
              break;
            }
          }
        }
        return false;
      }
    });
  }

  private void retrieveSelectionRectangleAfterMove() {
    context.runOnUiThread(new Runnable() {
      @Override public void run() {
        jsToExecute = "javascript:mheEPub.nativeLayer.getSelectionRectangle()";
        executeJavaScript(jsToExecute);
      }
    });
  }

  /**
   * mark the menu button matching the javascript color as selected
   */
  private void initColorSelection() {
    if (!jsColor.equals("none")) {
      isColorSelected = true;
    }

    if (jsColor.equals(COLOR_1)) {
      annotationView.findViewWithTag("1").setSelected(true);
    }
    if (jsColor.equals(COLOR_2)) {
      annotationView.findViewWithTag("2").setSelected(true);
    }
    if (jsColor.equals(COLOR_3)) {
      annotationView.findViewWithTag("3").setSelected(true);
    }
    if (jsColor.equals(COLOR_4)) {
      annotationView.findViewWithTag("4").setSelected(true);
    }
  }

  /**
   * clear the color ui selection for menu
   */
  private void clearButtonSelection() {
    colorButton1.setSelected(false);
    colorButton2.setSelected(false);
    colorButton3.setSelected(false);
    colorButton4.setSelected(false);
    isColorSelected = false;
  }

  /**
   * set the color selection indicator based on user interaction
   */
  private void setButtonSelection(View view) {
    String color = COLOR_LOOKUP[Integer.parseInt((String) view.getTag())];
    colorButton1.setSelected(color.equals(COLOR_1));
    colorButton2.setSelected(color.equals(COLOR_2));
    colorButton3.setSelected(color.equals(COLOR_3));
    colorButton4.setSelected(color.equals(COLOR_4));

    isCreatingHighlight = isColorSelected = true;
    isScrolling = false;
  }

  /**
   * after stashing selection, and applying the default color, trigger the javascript to update the
   * color
   */
  private void sendJavascriptDefaultColor() {
    jsToExecute = "javascript:mheEPub.pageController.highlightButtonPressed(" + "\"" + DEFAULT_COLOR
        + "\"" + ")";
    executeJavaScript(jsToExecute);
    isColorSelected = false;
  }

  /**
   * stash the selection in webview, in preparation for javascript update of colors
   */
  private void stashJavascriptSelection() {
    jsToExecute = "javascript:mheEPub.pageController.stashSelection()";
    executeJavaScript(jsToExecute);
  }

  /**
   * restore the selection in webview, after stashing selection and intending to make a change
   */
  private void restoreJavascriptSelection() {
    jsToExecute = "javascript:mheEPub.pageController.restoreStashedSelection()";
    executeJavaScript(jsToExecute);
  }

  /**
   * after stashing selection and changing color in the ui, trigger the javascript to update the
   * color
   */
  private void sendJavascriptColorSelection() {
    context.runOnUiThread(new Runnable() {
      @Override public void run() {
        // isColorSelected is consumed here: the color is sent once per button press and the flag
        // is cleared.
        if (isColorSelected) {
          jsToExecute = "javascript:mheEPub.pageController.highlightButtonPressed(" + "\""
              + escapeJsString(currentColor) + "\"" + ")";
          executeJavaScript(jsToExecute);
          isColorSelected = false;
        }
      }
    });
  }

  /**
   * show the annotation menu, wait if some event calls early while view is transitioning
   */
  private void displayAnnotationMenu() {
    log.debug("displayAnnotationMenu()");
    context.runOnUiThread(new Runnable() {
      @Override public void run() {
                /* Wait until the annotation layout is ready - do not display the menu is size is not correct*/
        if (annotationView.getHeight() == 0) {
          annotationView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {

              displayAnnotationMenu();
              // The listener removes itself, so each deferred call redisplays the menu only once.
              annotationView.removeOnLayoutChangeListener(this);
            }
          });
        } else {
          AnnotationMenuConfig config = calculateContextMenuCoordinates();
                    /* set the menu to the calculated location */
          annotationView.setX(config.left);
          // config.top is relative to the visible area, while the menu is a child of the webview,
          // so the current scroll offset is added.
          annotationView.setY(config.top + webview.getScrollY());

          annotationView.setVisibility(View.VISIBLE);
          annotationView.bringToFront();
          if (noteContainer != null) {
            noteContainer.bringToFront();
          }
          switch (config.pointerDirection) {
            case POINTER_DOWN: {
              ImageView pointer = (ImageView) annotationView.findViewById(R.id.pointer_down);
              pointer.setX(config.pointerPosition);
              break;
            }
            case POINTER_UP: {
              ImageView pointer = (ImageView) annotationView.findViewById(R.id.pointer_up);
              pointer.setX(config.pointerPosition);
              break;
            }

          }
          setContextMenuPointer(config.pointerDirection);
          log.debug("displayAnnotationMenu jsColor:" + jsColor);
          // currentColor is reset from the selection's color on every display. A color the user
          // picked is not kept past the next callback.
          if (!jsColor.equals("none")) {
            currentColor = jsColor;
          } else {
            currentColor = DEFAULT_COLOR;
          }

                    /* show the ui menu, unless we're already in note-mode */
          if (!isCreatingNote) {
            initColorSelection();
          }
          isCreatingHighlight = true;
        }
      }
    });
  }

  /**
   * set the visibilty of the pointer direction
   */
  private void setContextMenuPointer(int pointerDirection) {
    ImageView pointerDown = (ImageView) annotationView.findViewById(R.id.pointer_down);
    ImageView pointerUp = (ImageView) annotationView.findViewById(R.id.pointer_up);
    switch (pointerDirection) {
      case POINTER_DOWN: {
        pointerUp.setVisibility(View.INVISIBLE);
        pointerDown.setVisibility(View.VISIBLE);
        break;
      }
      case POINTER_UP: {
        pointerUp.setVisibility(View.VISIBLE);
        pointerDown.setVisibility(View.INVISIBLE);
        break;
      }
      case POINTER_NONE: {
        pointerUp.setVisibility(View.INVISIBLE);
        pointerDown.setVisibility(View.INVISIBLE);
        break;
      }
    }
  }

  /**
   * Show the note dialog, start with any note text from the javascript selection
   */
  private void displayNoteDialog(Editable noteText) {
    log.debug("displayNoteDialog - " + noteText);

    final Editable text = noteText;

    context.runOnUiThread(new Runnable() {
      @Override public void run() {

                /*Remove the existing popup dialog if showing*/
        webview.removeView(noteContainer);

        isCreatingNote = true;
                /* stash any selection before switching modes to note */
        stashJavascriptSelection();
                /* create a transparent container so we can listen for clicks outside of note */
        noteContainer = (RelativeLayout) context.getLayoutInflater()
            .inflate(R.layout.note, webview, false);

        // The container covers the whole content height and swallows every touch, so taps outside
        // the dialog do not reach the page.
        noteContainer.getLayoutParams().width = webview.getWidth();
        noteContainer.getLayoutParams().height = webview.getContentHeight();
        noteContainer.invalidate();

        noteDialog = (FrameLayout) noteContainer.findViewById(R.id.note_dialog);
        noteContainer.setOnTouchListener(new View.OnTouchListener() {
          @Override public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
          }
        });
        noteDialog.setOnTouchListener(new View.OnTouchListener() {
          @Override public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
          }
        });
        positionNoteDialog();
        webview.addView(noteContainer);

        noteDialog.setVisibility(View.VISIBLE);
        noteDialog.bringToFront();

        // A note on a selection that already has this color counts as colored, so saving does not
        // apply the default color again.
        if (!isColorSelected && (jsColor.equals(currentColor))) {
          isColorSelected = true;
        }

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(
            Context.INPUT_METHOD_SERVICE);
                /* setup a listener to manage the input method */
        final EditText ed = (EditText) noteDialog.findViewById(R.id.editText1);
        ed.setFocusable(true);
        ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    /* show keyboard on receiving focus from note button */
          @Override public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
              imm.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
            } else {

              imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
            }
          }
        });
        Editable newText = new SpannableStringBuilder("");
        Editable noteString = (text == null || (text.equals("undefined"))) ? newText : text;

        // The delete button appears only for an existing note: non-empty text on a colored
        // selection.
        if (noteString.length() > 0 && isColorSelected) {
          ed.setText(noteString);

                    /* Set the note dialog delete button*/
          final Button delete = (Button) noteDialog.findViewById(R.id.delete_btn);
          delete.setVisibility(View.VISIBLE);
          delete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              // Deleting sends empty note text and closes both the menu and the note UI.
              currentColor = "none";
              ed.setText("");
              isCreatingNote = false;
              sendNoteTextToJavascript(ed.getText());
              hideNativeHighlightUI();
              hideNativeNoteUI();
            }
          });
        }

                /* Set the note dialog cancel button */
        final Button cancel = (Button) noteDialog.findViewById(R.id.close_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            hideNativeNoteUI();
            ed.setText("");
            currentColor = "none";
          }
        });

        final Button save = (Button) noteDialog.findViewById(R.id.save_btn);
        save.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
                        /* Hide the note dialog, hide keyboard, set mode...*/

            noteContainer.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
            if (isCreatingNote && ed.getText().length() == 0) {
              ed.setText("");
            }

            // If no color was chosen, the stashed selection is restored and the default color is
            // applied before the text is sent. The flag makes showHighlightUI send the text again.
            if (!isColorSelected) {
              restoreJavascriptSelection();
              sendJavascriptDefaultColor();
              isCreatingNoteWithDefaultColor = true;
            }
            sendNoteTextToJavascript(ed.getText());

            // The saved text is kept so the note can be redisplayed after rotation.
            HighlightNoteImpl.this.noteText = ed.getText();

            isCreatingHighlight = isCreatingNote = false;
            isColorSelected = true;
            ed.setText("");
            webview.removeView(noteContainer);
          }
        });
        ed.requestFocus();
      }
    });
  }

  /**
   * set the note dialog location based on the webview scroll position
   */
  private void positionNoteDialog() {
    // The scroll offset is read on the calling thread before the dialog is positioned on the UI
    // thread.
    final int noteContainerPosition = webview.getScrollY() + NOTE_TOP_OFFSET;
    context.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (noteDialog != null) {
          noteDialog.measure(0, 0);
          // Centers the dialog horizontally. Example: webview 1080 wide and dialog 800 wide gives
          // a left of 140.
          int leftMargin = Math.round((webview.getMeasuredWidth() - noteDialog.getMeasuredWidth()) / 2);
          noteDialog.setX(leftMargin);
          noteDialog.setY(noteContainerPosition);
        }
      }
    });
  }

  /**
   * escape a value so it stays a single javascript string literal
   */
  private static String escapeJsString(String value) {
    if (value == null) {
      return "";
    }
    // Backslashes must be doubled first; otherwise the backslashes added for quotes and line
    // breaks would be doubled again. Example: a"b becomes a\"b, and a\b becomes a\\b.
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r")
        .replace("\n", "\\n");
  }

  private void sendNoteTextToJavascript(Editable textEd) {
    final Editable text = textEd;
    context.runOnUiThread(new Runnable() {
      @Override public void run() {
        log.debug("sending text to javascript: " + text);
        String content = text.toString().toString();
        /* escape the text so it stays a single javascript string literal */
        content = content.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r");
        content = content.replace("\n", "\\n");
        jsToExecute = "javascript:mheEPub.pageController.noteTextUpdated(" + "\"" + content + "\""
            + ")";
        executeJavaScript(jsToExecute);
        // Sending note text ends highlight mode, so the touch listener no longer hides the menu on
        // scroll.
        isCreatingHighlight = false;
      }
    });
  }

    /* Hide the annotation view*/

  private void hideNativeHighlightUI() {
    log.debug("hideNativeHighlightUI");
    context.runOnUiThread(new Runnable() {
      @Override public void run() {
        annotationView.setVisibility(View.GONE);
        clearButtonSelection();
        // The stashed selection text is cleared with the menu, so a later note starts empty unless
        // a new selection supplies text.
        noteText = new SpannableStringBuilder();
        isCreatingHighlight = false;
      }
    });
  }

    /* Hide the note UI*/

  private void hideNativeNoteUI() {
    log.debug("hideNativeNoteUI");
    context.runOnUiThread(new Runnable() {
      @Override public void run() {

        if (noteContainer != null) {
          InputMethodManager imm = (InputMethodManager) context.getSystemService(
              Context.INPUT_METHOD_SERVICE);
          EditText ed = (EditText) noteContainer.findViewById(R.id.editText1);
          imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
          webview.removeView(noteContainer);
          isCreatingNote = false;
        }
      }
    });
  }

  /**
   * calculate the menu position to be centered around the selection location
   */
  private AnnotationMenuConfig calculateContextMenuCoordinates() {
    int left;
    int width = context.getResources().getDisplayMetrics().widthPixels;
    int height = context.getResources().getDisplayMetrics().heightPixels;
    int webViewHeight = webview.getHeight();
    int webViewWidth = webview.getWidth();

    int top;
    int location = POINTER_DOWN;

        /*Translate rect from document coords to display coords*/
    float scaledLeft = (float) (getLocationRectangle().left
        * (webViewWidth / docWidth));
    float scaledRight = (float) (getLocationRectangle().right
        * (webViewWidth / docWidth));

    float scaledTop = (float) (getLocationRectangle().top
        * (webViewHeight / docHeight));
    float scaledBottom = (float) (getLocationRectangle().bottom
        * (webViewHeight / docHeight));

    top = Math.round(scaledTop);
    left = Math.round(scaledLeft);

        /* if there is no room for the menu above the selection, show it below */
    if (scaledTop < (annotationView.getHeight() + SPACER_TOP) && scaledBottom > 0) {
      top = Math.round(scaledBottom) + SPACER_TOP;
      location = POINTER_UP;
      // If the menu would still run past the display height below the selection, it is centered
      // vertically and no pointer is shown.
      if ((scaledBottom + (annotationView.getHeight() + SPACER_BOTTOM)) > height) {
        top = (height / 2) - (annotationView.getHeight() / 2);
        location = POINTER_NONE;
      }
    } else {
      // Too close to the bottom of the webview for the menu above: the menu is hidden, and top
      // keeps the rounded scaledTop.
      if ((scaledTop > (webViewHeight - annotationView.getHeight()) - SPACER_TOP)) {
        annotationView.setVisibility(View.INVISIBLE);
      } else {
        top = (int) scaledTop - annotationView.getHeight() - SPACER_TOP;
      }
    }

    int pointerPosition;
        /* if the selection is wider than the room left beside the menu,
        center the menu and the pointer */
    if (scaledRight - scaledLeft > (width - annotationView.getWidth())) {
      left = (width / 2) - (annotationView.getWidth() / 2);
      pointerPosition = annotationView.getWidth() / 2;
    } else {
        /* if there is not enough room to show the menu to the right, then show it to the left */
      if (left > width - annotationView.getWidth()) {
        left = width - annotationView.getWidth();
      } else {
        // Centers the menu on the selection's left edge. Example: left 400, menu width 300 gives
        // left 250, and the pointer is 400 - 250 = 150 from the menu's left.
        left = Math.round(left - (annotationView.getWidth() / 2));
      }
      pointerPosition = (int) scaledLeft;
      // Clamped to the screen's left edge; pointerPosition then stays the absolute scaledLeft,
      // which equals the offset from a menu at 0.
      if (left < 0) {
        left = 0;
      } else {
        pointerPosition = pointerPosition - left;
      }
      // A pointer beyond the menu's right edge would be drawn outside it, so it falls back to the
      // menu's middle.
      if (pointerPosition > annotationView.getWidth()) {
        pointerPosition = (annotationView.getWidth()) / 2;
      }
    }
    return new AnnotationMenuConfig(top, left, location, pointerPosition);
  }

  /**
   * On rotation, clear the selection, and call the javascript getRectangle
   */
  @Subscribe
  public void onConfigurationChanged(ConfigurationChangedEvent event) {
    context.runOnUiThread(new Runnable() {
      @Override public void run() {
                /* wait for webview to update it's width and height values*/
        final Handler handler = new Handler();
        // The delay gives the webview time to report its new size after rotation.
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            shouldInitModule();
            /* swap the stored doc width and height for the new orientation */
            float currentDocWidth = docWidth;
            docWidth = docHeight;
            docHeight = currentDocWidth;
                        /* if a color is selected, hide the ui */
            if (isColorSelected) {
              if (isCreatingHighlight) {
                hideNativeHighlightUI();
              }
              if (isCreatingNote) {
                hideNativeNoteUI();
              }
            } else {
                            /* retrieve the new selection rect, and if in note-mode, display the note */
              if (isCreatingHighlight) {
                retrieveSelectionRectangleAfterMove();
                displayAnnotationMenu();
              }
              if (isCreatingNote) {
                displayNoteDialog(noteText);
              }
            }
          }
        }, 100);
      }
    });
  }

  @Subscribe public void onPageFinishedEvent(PageFinishedEvent event) {
    log.debug("onPageFinishedEvent" + event.url);
    // Skips the "exploded" marker (8 characters) plus the one separator after it, so
    // ".../exploded/OEBPS/ch1.xhtml#p3" yields "OEBPS/ch1.xhtml#p3" before the anchor is cut. This
    // href must match the spine resource hrefs exactly.
    String href = event.url.substring(event.url.indexOf("exploded") + 9);
    int anchorPosition = href.indexOf("#");
    if (anchorPosition != -1) {
      href = href.substring(0, href.indexOf("#"));
    }
    // If no spine entry matches, the loop leaves currentSpineIndex at its previous value, and the
    // load request below reuses it.
    int index = 0;
    List<SpineReference> spineReferences = dataSource.getBook().getSpine().getSpineReferences();
    for (SpineReference r : spineReferences) {
      if (r.getResource().getHref().equals(href)) {
        currentSpineIndex = index;
        break;
      }
      index++;
    }

    EventBus.getInstance()
        .post(new UGCLoadRequestEvent(this, currentSpineIndex));
  }

    public void getUGCFromJavascript() {
        context.runOnUiThread(new Runnable() {
            @Override public void run() {
                jsToExecute = "javascript:mheEPub.nativeLayer.getSerializedUGC()";
                executeJavaScript(jsToExecute);
            }
        });
    }

    @Override @JavascriptInterface public void onSerializedUGCResult(final String strUgcFromJs) {
        log.info("Serialized UGC: " + strUgcFromJs);
        // Post the serialized UGC of the current page so it gets cached

        context.runOnUiThread(new Runnable() {
            @Override public void run() {
                EventBus.getInstance()
                        .post(new UGCCacheEvent(currentSpineIndex, strUgcFromJs));
            }
        });

    }

    @Subscribe
    public void onUGCResultEvent (final UGCResultEvent event) {
        // Only this instance's requests are answered: onPageFinishedEvent posts
        // UGCLoadRequestEvent with itself as requester.
        if (event.requester != this) return;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug("onUGCResultEvent:  " + event.ugcJson);
                // The cache stores the JSON with each double quote preceded by a backslash; that
                // is undone before the whole text is escaped once for the script string literal.
                jsToExecute = "javascript:mheEPub.pageController.deserializeUGC(\""
                        + escapeJsString(event.ugcJson.replace("\\\"", "\""))
                        + "\")";
                log.info(jsToExecute);
                executeJavaScript(jsToExecute);

            }
        });
    }

    /**
     * Every highlight or note change reserializes the page's UGC, so the cached copy for the
     * current spine index follows each edit.
     */
    @Override @JavascriptInterface public void onHighlightAddedEvent() {
        getUGCFromJavascript();
        trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.TEXT_HIGHLIGHT_ADDED,"", null));
    }

    @Override @JavascriptInterface public void onHighlightEditedEvent() {
        getUGCFromJavascript();
        trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.TEXT_HIGHLIGHT_MODIFIED,"", null));
    }

    @Override @JavascriptInterface public void onHighlightDeletedEvent() {
        getUGCFromJavascript();
        trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.TEXT_HIGHLIGHT_DELETED,"", null));
    }

    @Override @JavascriptInterface public void onNoteAddedEvent() {
        getUGCFromJavascript();
        trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.TEXT_NOTE_ADDED,"", null));
    }

    @Override @JavascriptInterface public void onNoteEditedEvent() {
        getUGCFromJavascript();
        trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.TEXT_NOTE_MODIFIED,"", null));
    }

    @Override @JavascriptInterface public void onNoteDeletedEvent() {
        getUGCFromJavascript();
        trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.TEXT_NOTE_DELETED,"", null));
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

  /**
   * tracks the top and left locations of the context menu position
   */
  public class AnnotationMenuConfig {
    public final int top;
    public final int left;
    public final int pointerDirection;
    public final int pointerPosition;

    public AnnotationMenuConfig(int top, int left, int pointerDirection, int pointerPosition) {
      this.top = top;
      this.left = left;
      this.pointerDirection = pointerDirection;
      this.pointerPosition = pointerPosition;
    }
  }

  /**
   * listens for UP/DOWN flings to determine when to hide/show annotation menu
   */
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Polling runs on this single worker thread, not on the UI thread.
     */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    int previousPosition = 0;
    static final int SWIPE_MIN_DISTANCE = 20;
    static final int SWIPE_THRESHOLD_VELOCITY = 500;
    private MotionEvent lastOnDownEvent;

    @Override public boolean onDown(MotionEvent e) {
      lastOnDownEvent = e;
      return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX,
        float velocityY) {
      previousPosition = Math.round(webview.getScrollY());
      // e1 can be null, so the last recorded down event is used instead. Without either event the
      // fling is ignored.
      if (e1 == null) {
        e1 = lastOnDownEvent;
      }
      if ((e1 == null) || (e2 == null)) {
        return false;
      }
      log.debug("fling " + e1.getY() + " " + e2.getY() + " velocity " + (int) Math.abs(velocityY));
      // Either direction counts: more than 20 px of travel and more than 500 px/s vertical speed
      // start polling.
      if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
          && (int) Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        // Resetting to 0 makes the first check see movement unless the page is at scroll 0, so at
        // least one more poll is scheduled.
        previousPosition = 0;
        scrollChecker.run();
      } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
          && (int) Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        previousPosition = 0;
        scrollChecker.run();
      }

      return false;
    }

    /* polls the scroll position until the webview stops scrolling */
    private Runnable scrollChecker = new Runnable() {
      @Override public void run() {
        int position = Math.round(webview.getScrollY());
        log.debug("previous " + previousPosition + " position " + position);

        // Two equal readings 100 ms apart mean the scroll has stopped.
        if ((previousPosition - position) == 0) {
          isScrolling = false;
          // The rectangle is fetched again only while the menu is active and no color has been
          // chosen.
          if (isCreatingHighlight && !isColorSelected) {
            retrieveSelectionRectangleAfterMove();
          }
        } else {

          previousPosition = webview.getScrollY();
          worker.schedule(scrollChecker, 100, TimeUnit.MILLISECONDS);
        }
      }
    };
  }
}
