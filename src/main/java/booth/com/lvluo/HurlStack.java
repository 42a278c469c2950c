package booth.com.lvluo;

// Volley's HurlStack under the name that U and SslHurlStack use.
public class HurlStack extends com.android.volley.toolbox.HurlStack {
}
