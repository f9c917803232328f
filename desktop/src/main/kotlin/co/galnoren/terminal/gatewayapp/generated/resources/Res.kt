package co.galnoren.terminal.gatewayapp.generated.resources

/**
 * Receiver of the resource accessors: `Res.string.<key>` (String0/1/2_commonMain.kt) and
 * `Res.drawable.<name>` (Drawable0_commonMain.kt). Public, like the accessors hung on it.
 */
public object Res {
  public object string

  public object drawable
}
