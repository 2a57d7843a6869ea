/*
 * Shows the service agreement text from the service_protocol.txt asset, with a back button that
 * finishes the activity. In onCreate the asset is read fully into bytes and decoded as GB2312; an
 * empty asset or an IOException shows the placeholder text instead.
 */
package com.yy.shortvideo.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * 服务协议界面
 * 
 */
public class ServiceProtocolActivity extends BaseActivity {

    ImageButton	backBtn;

    TextView tv_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.service_protocol);

        backBtn = (ImageButton) this.findViewById(R.id.button_service_protocol_back);
        tv_content = (TextView) this.findViewById(R.id.service_protocol_content);

        backBtn.setOnClickListener(clickListener);

        try {
            InputStream is = getAssets().open("service_protocol.txt");
            // Read to its end: neither available() nor one read need give the whole asset.
            byte[] buffer = TestMediaCodecActivity.inputStream2Byte(is);
            is.close();
			if (buffer.length > 0) {
				// The bytes are decoded as GB2312, so the asset's text has to be stored in that
				// encoding to display correctly.
				String content = new String(buffer, "gb2312");
				tv_content.setText(content);
			} else {
				tv_content.setText("服务协议更新中...");
			}
        } catch (IOException e) {
        	Log.e("ServiceProtocol", "Fail to open file: service_protocol.txt!");
        	tv_content.setText("服务协议更新中...");
            e.printStackTrace();
        }


    }

    /**
     * 按钮点击触发事件
     */
    OnSingleClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            // The only listener target here is the back button.
            if (v.getId() == R.id.button_service_protocol_back) {
                finish();
            }
        }
    };

}
