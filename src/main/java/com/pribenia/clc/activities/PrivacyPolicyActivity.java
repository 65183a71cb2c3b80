/*
 * Shows the privacy policy in a themed screen whose back button closes it. The policy is a fixed
 * Arabic HTML string built in code, converted to styled text in legacy HTML mode and set once on a
 * single TextView. The back button gets a ViewClickRouter built with this activity and mode 0.
 */
package com.pribenia.clc.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pribenia.clc.R;
import com.pribenia.clc.helpers.ThemeHelper;

/**
 * عرض سياسة الخصوصية داخل التطبيق
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    /**
     * Static entry point for click routing; it delegates to the private closeScreen on the given
     * activity.
     */
    public static void onBackClicked(PrivacyPolicyActivity activity, View view) {
        activity.closeScreen(view);
    }

    private void closeScreen(View view) {
        // Finishing returns to whichever activity launched this screen, and no result is set.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, or the views inflate
        // with the manifest theme instead.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy);
        // The layout must contain btnBack; otherwise findViewById returns null and this line
        // throws.
        findViewById(R.id.btnBack).setOnClickListener(new ViewClickRouter(this, 0));

        TextView tv = findViewById(R.id.tvPrivacyContent);
        // tvPrivacyContent must exist in privacy_policy; the text is set here once and is not
        // rebuilt on later lifecycle calls.
        tv.setText(fromHtml(buildHtml()));
    }

    private static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY separates block-level elements with two newlines, which puts blank
        // lines between the headings and paragraphs.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    private String buildHtml() {
        // Returns one concatenated Arabic HTML string with ten numbered sections; wording changes
        // mean editing these literals, and only tags Html.fromHtml understands will be styled.
        return "<p><b>آخر تحديث:</b> مايو 2026</p>" +
            "<h3>١. مقدمة</h3>" +
            "<p>تطبيق <b>ADM CLC</b> هو تطبيق متخصص لإدارة نقاط البيع (POS) مصمَّم للاستخدام الداخلي من قِبَل الشركات والمتاجر. نحن نلتزم بحماية خصوصيتك وأمان بياناتك.</p>" +
            "<h3>٢. المعلومات التي نجمعها</h3>" +
            "<ul>" +
            "<li>بيانات المنتجات: الأسماء، الأسعار، المخزون</li>" +
            "<li>بيانات المبيعات: الفواتير، الإجماليات، التواريخ</li>" +
            "<li>بيانات العملاء: الأسماء وأرقام الهواتف</li>" +
            "<li>بيانات الديون والمصاريف</li>" +
            "<li>معلومات الحساب: اسم المستخدم والدور الوظيفي</li>" +
            "</ul>" +
            "<h3>٣. كيف نستخدم المعلومات</h3>" +
            "<ul>" +
            "<li>تشغيل نظام نقطة البيع وإدارة المخزون</li>" +
            "<li>مزامنة البيانات بين الأجهزة (الهاتف والحاسوب)</li>" +
            "<li>إعداد التقارير والإحصاءات المالية</li>" +
            "<li>إدارة الديون والمستحقات</li>" +
            "</ul>" +
            "<h3>٤. استخدام الكاميرا</h3>" +
            "<p>يستخدم التطبيق صلاحية الكاميرا <b>فقط</b> لمسح الباركود (QR/Barcode) عند إضافة المنتجات أو البحث عنها. <b>لا يتم التقاط أي صور أو تسجيل أي محتوى مرئي</b>، ولا تُخزَّن أي بيانات من الكاميرا أو تُرسَل لأي جهة خارجية.</p>" +
            "<h3>٥. تخزين البيانات ومشاركتها</h3>" +
            "<ul>" +
            "<li>تُخزَّن البيانات محلياً على الجهاز وعلى الخادم الخاص بشركتك فقط</li>" +
            "<li><b>لا نشارك بياناتك مع أي طرف ثالث</b></li>" +
            "<li>لا تُستخدَم البيانات لأغراض تجارية أو إعلانية</li>" +
            "<li>البيانات مخصَّصة للاستخدام الداخلي للشركة فقط</li>" +
            "</ul>" +
            "<h3>٦. الأمان</h3>" +
            "<p>يستخدم التطبيق مصادقة بتوكن (Bearer Token) لحماية الاتصال مع الخادم، وتشفيراً محلياً (AES-256) لبيانات الترخيص الحسّاسة عبر Android KeyStore. يُنصح بتغيير كلمة المرور بانتظام وعدم مشاركة بيانات الدخول.</p>" +
            "<h3>٧. الترخيص وبصمة الجهاز</h3>" +
            "<p>يُنشئ التطبيق بصمة محلية للجهاز (Android ID) لربط الترخيص بالجهاز ومنع نسخه. هذه البصمة <b>لا تُرسَل إلى أي خادم خارجي</b> وتُستخدَم محلياً فقط للتحقق من صحة الترخيص.</p>" +
            "<h3>٨. احتفاظ البيانات وحذفها</h3>" +
            "<p>يمكنك حذف بيانات التطبيق في أي وقت من إعدادات الجهاز. عند إلغاء تثبيت التطبيق تُحذَف جميع البيانات المحلية تلقائياً. بيانات الخادم يتحكم بها مدير النظام في شركتك.</p>" +
            "<h3>٩. الأطفال</h3>" +
            "<p>هذا التطبيق مخصَّص للاستخدام التجاري من قِبَل البالغين فقط. لا نجمع بيانات من أشخاص تحت سن 18 عاماً.</p>" +
            "<h3>١٠. التواصل</h3>" +
            "<p>لأي استفسار بخصوص سياسة الخصوصية يرجى التواصل مع مدير النظام في شركتك، أو عبر واتساب: <b>+000 000 000 000</b></p>";
    }
}
