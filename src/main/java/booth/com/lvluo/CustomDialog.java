/*
 * Abstract full-width dialog built from a layout resource and a list of button ids. onCreate
 * inflates the layout, binds every listed button to this listener and optionally fills the title
 * and prompt views. A click reports the button id through onClick(int) and then dismisses, and
 * every dismissal reports id 0 as well; subclasses override onClick(int) to react.
 */
package booth.com.lvluo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

//自定义对话框
public abstract class CustomDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    //对话框添加的图层资源
    private int viewRes = 0;
    //对话框中按钮的资源列表,参考用例，点击不同按钮函数onClick的入参id不同
    private int[] btnRes = new int[0];
    /**
     * Empty by default; the three-argument constructor keeps them empty, so the layout's own title
     * and prompt text stay as designed.
     */
    private String title = "";
    private String prompt = "";
    //对话框构造：context为上下文，viewRes为对话框外观layout，btnRes为对话框中按钮id，
    //图层首次生成时将按钮和响应函数相绑定，点击不同的按钮响应onClick时会有对应的id入参
    public CustomDialog(Context context, int viewRes,int[] btnRes)
    {
        super(context);
        this.viewRes=viewRes;
        this.btnRes=btnRes;
    }
    public CustomDialog(Context context, int viewRes,int[] btnRes, String title, String prompt)
    {
        super(context);
        this.viewRes=viewRes;
        this.btnRes=btnRes;
        this.title=title;
        this.prompt=prompt;
    }
    //响应对话框创建函数，为创建需要的图层，绑定button按钮与onClick函数，设置关闭监听，调整对话框宽度
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置对话框无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //为对话框添加自定义内容
        setContentView(viewRes);
        //绑定所有内部按钮的onClick函数
        for(int i=0;i<btnRes.length;i++)
            findViewById(btnRes[i]).setOnClickListener(this);
        //对话框关闭时回调onDismiss
        setOnDismissListener(this);

        // Both strings must be non-empty, and the layout must then contain R.id.title and
        // R.id.prompt TextViews.
        if(!title.equals("") && !prompt.equals("")) {
            ((TextView)findViewById(R.id.title)).setText(title);
            ((TextView)findViewById(R.id.prompt)).setText(prompt);
        }

        //将对话框宽度设置为屏幕宽度
        WindowManager.LayoutParams lp=this.getWindow().getAttributes();
        lp.width=Resources.getSystem().getDisplayMetrics().widthPixels;
        this.getWindow().setAttributes(lp);
    }

    //对话框关闭时以id 0调用onClick
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including the one after a button click, so a subclass sees the
        // button id first and then 0; closing by back or by touching outside yields only 0.
        onClick(0);
    }
    //响应对话框内大图层中按钮click事件，在对话框关闭之前响应用户的onClick(id)事件
    @Override
    public void onClick(View v) {
        onClick(v.getId());
        dismiss();
    }

    //用户需要实现的函数，响应用户点击事件，id为用户点击按钮资源ID
    public void onClick(int id){};
}
