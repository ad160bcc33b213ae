/*
 * Supplies the two pages of the object market pager: position 0 is the online object list, and any
 * other position gets the local one. Each fragment is created on first request and kept in a
 * field, so later calls for that position return the same instance.
 */
package com.welrerio.se.download.market;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class ObjectAdapter extends FragmentStatePagerAdapter {
       private Fragment mOnlineObjectFragement;
        private Fragment mLocalObjectFragement;

        public ObjectAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int postion) {
            switch (postion) {
                case 0:

                    if (mOnlineObjectFragement == null) {
                        mOnlineObjectFragement = new OnlineObjectFragment();
                    }
                    return mOnlineObjectFragement;
                default:
                    if (mLocalObjectFragement == null) {
                        mLocalObjectFragement = new LocalObjectFragment();
                    }
                    return mLocalObjectFragement;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
