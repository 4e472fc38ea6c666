/*
 * Lists switch parameters and opens MswParamEditActivity for the tapped row with request code 10.
 * The list holds every indexed parameter when the group extra is "L0061", and otherwise the
 * parameters of the group named in that extra. When the editor returns RESULT_OK, the adapter is
 * notified so the rows show the saved values.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.info.SwitchManager;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

public class MswParametersActivity extends BaseActivity
                                   implements AdapterView.OnItemClickListener {

    /** ログ出力用 */
    private static final String TAG = MswParametersActivity.class.getSimpleName();

    private ListView listView = null;
    private MswParamAdapter adapter = null;
    private String group = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit, or any other request code, leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msw_parameters);

        Intent intent = getIntent();
        group = intent.getStringExtra("group");

        // set the title icon
        setTitleIcon(R.mipmap.img201_01);
        setTitleIconVisibility(View.VISIBLE);

        // set the back-title
        setBackTitle(getString(R.string.L0033));

        listView = (ListView) findViewById(R.id.lvMswParameters);

        List<SwitchParameter> list;
        // The "group" extra must be present, since calling equals on null throws.
        if (group.equals("L0061")) {
            // L0061の場合、全部パラメタを表示する
            Collection<SwitchParameter> col = SwitchManager.getInstance().getParameterIndex().values();
            // The map's values are copied into a list in the map's iteration order, which becomes
            // the row order.
            list = new ArrayList<SwitchParameter>(col);
        } else {
            Collection<SwitchParameter> col = SwitchManager.getInstance().getGroup(group).getParameters().values();
            list = new ArrayList<SwitchParameter>(col);
        }

        adapter = new MswParamAdapter(this, R.layout.row_parameter, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row's parameter is read back from the list view at the tapped position.
        SwitchParameter item = (SwitchParameter) listView.getItemAtPosition(position);

        Intent intent = new Intent(this, MswParamEditActivity.class);
        if (!group.equals("L0061")) {
            intent.putExtra("group", group);
        }
        intent.putExtra("group", group);
        // The editor finds the parameter again by this name through SwitchManager.findParameter.
        intent.putExtra("param", item.getName());
        startActivityForResult(intent, 10);
    }
}
