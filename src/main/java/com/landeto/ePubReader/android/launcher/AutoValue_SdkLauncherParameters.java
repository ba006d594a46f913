/*
 * Immutable value holding the reader launch settings, created only through the nested Builder
 * because the constructor is private. The Builder rejects null for context, book and flavor, both
 * in their setters and again in build, so those three fields are never null in an instance;
 * launchCFI, dataMgr and bottomToolbarFactory may be null. equals, hashCode and toString cover all
 * six fields and handle the three optional ones null-safely.
 */
package com.landeto.ePubReader.android.launcher;

import android.content.Context;

import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.viewRenderer.bottomToolbar.RendererViewBottomToolbarFactory;

final class AutoValue_SdkLauncherParameters extends SdkLauncherParameters {

  private final Context context;
  private final Book book;
  private final String launchCFI;
  private final String flavor;
  private final AnnotationsDataMgr dataMgr;
  private final RendererViewBottomToolbarFactory bottomToolbarFactory;

  private AutoValue_SdkLauncherParameters(
      Context context,
      Book book,
      String launchCFI,
      String flavor,
      AnnotationsDataMgr dataMgr,
      RendererViewBottomToolbarFactory bottomToolbarFactory) {
    this.context = context;
    this.book = book;
    this.launchCFI = launchCFI;
    this.flavor = flavor;
    this.dataMgr = dataMgr;
    this.bottomToolbarFactory = bottomToolbarFactory;
  }

  @Override
  public Context context() {
    return context;
  }

  @Override
  public Book book() {
    return book;
  }

  @Override
  public String launchCFI() {
    return launchCFI;
  }

  @Override
  public String flavor() {
    return flavor;
  }

  @Override
  public AnnotationsDataMgr dataMgr() {
    return dataMgr;
  }

  @Override
  public RendererViewBottomToolbarFactory bottomToolbarFactory() {
    return bottomToolbarFactory;
  }

  @Override
  public String toString() {
    return "SdkLauncherParameters{"
        + "context=" + context + ", "
        + "book=" + book + ", "
        + "launchCFI=" + launchCFI + ", "
        + "flavor=" + flavor + ", "
        + "dataMgr=" + dataMgr + ", "
        + "bottomToolbarFactory=" + bottomToolbarFactory
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SdkLauncherParameters implementation and reads its values through the accessors;
    // the required fields are compared without null checks because build guarantees they are set
    // on this side.
    if (o instanceof SdkLauncherParameters) {
      SdkLauncherParameters that = (SdkLauncherParameters) o;
      return this.context.equals(that.context())
          && this.book.equals(that.book())
          && (this.launchCFI == null ? that.launchCFI() == null : this.launchCFI.equals(that.launchCFI()))
          && this.flavor.equals(that.flavor())
          && (this.dataMgr == null ? that.dataMgr() == null : this.dataMgr.equals(that.dataMgr()))
          && (this.bottomToolbarFactory == null ? that.bottomToolbarFactory() == null : this.bottomToolbarFactory.equals(that.bottomToolbarFactory()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // that field's hash, with null counting as 0, so instances that are equal under equals get
    // equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= context.hashCode();
    h$ *= 1000003;
    h$ ^= book.hashCode();
    h$ *= 1000003;
    h$ ^= (launchCFI == null) ? 0 : launchCFI.hashCode();
    h$ *= 1000003;
    h$ ^= flavor.hashCode();
    h$ *= 1000003;
    h$ ^= (dataMgr == null) ? 0 : dataMgr.hashCode();
    h$ *= 1000003;
    h$ ^= (bottomToolbarFactory == null) ? 0 : bottomToolbarFactory.hashCode();
    return h$;
  }

  /**
   * Mutable collector whose setters return this for chaining; it checks nothing across fields
   * until build.
   */
  static final class Builder extends SdkLauncherParameters.Builder {
    private Context context;
    private Book book;
    private String launchCFI;
    private String flavor;
    private AnnotationsDataMgr dataMgr;
    private RendererViewBottomToolbarFactory bottomToolbarFactory;

    Builder() {
    }

    @Override
    public SdkLauncherParameters.Builder setContext(Context context) {
      // Required fields fail fast here with NullPointerException, whereas the optional setters
      // below accept null.
      if (context == null) {
        throw new NullPointerException("Null context");
      }
      this.context = context;
      return this;
    }

    @Override
    public SdkLauncherParameters.Builder setBook(Book book) {
      if (book == null) {
        throw new NullPointerException("Null book");
      }
      this.book = book;
      return this;
    }

    /**
     * Optional; SdkLauncherActivity ignores a null or empty value and sets no launch position from
     * it.
     */
    @Override
    public SdkLauncherParameters.Builder setLaunchCFI(String launchCFI) {
      this.launchCFI = launchCFI;
      return this;
    }

    @Override
    public SdkLauncherParameters.Builder setFlavor(String flavor) {
      if (flavor == null) {
        throw new NullPointerException("Null flavor");
      }
      this.flavor = flavor;
      return this;
    }

    @Override
    public SdkLauncherParameters.Builder setDataMgr(AnnotationsDataMgr dataMgr) {
      this.dataMgr = dataMgr;
      return this;
    }

    @Override
    public SdkLauncherParameters.Builder setBottomToolbarFactory(RendererViewBottomToolbarFactory bottomToolbarFactory) {
      this.bottomToolbarFactory = bottomToolbarFactory;
      return this;
    }

    @Override
    public SdkLauncherParameters build() {
      // Collects the names of unset required fields: if neither book nor flavor was set, the
      // message reads "Missing required properties: book flavor" and no instance is created.
      String missing = "";
      if (context == null) {
        missing += " context";
      }
      if (book == null) {
        missing += " book";
      }
      if (flavor == null) {
        missing += " flavor";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SdkLauncherParameters(
          this.context,
          this.book,
          this.launchCFI,
          this.flavor,
          this.dataMgr,
          this.bottomToolbarFactory);
    }
  }

}
