package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.weltarel.wolfy.tv.microimpuls.fragments.EmptyListFragment;

/**
 * Адаптер для ViewPager'а.
 * Базируется на FragmentStatePagerAdapter, что бы таб-фрагменты уничтожались по необходимости.
 * <p>
 * Фрагменты табов создаются при необходимости по имени класса, зарегистрированному
 * методом {@link #addTabPage(String)}
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds the fragments that currently exist, keyed by pager position; an entry is filled when
     * the pager instantiates the page and set to null when the page is destroyed.
     */
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();
    //режим хранения аргументов до того момента, пока фрагмент их не получит
    //TODO: удалить
    @Deprecated
    private final SparseArray<Bundle> bundleStore = new SparseArray<>();
    /**
     * Used as the context for Fragment.instantiate when pages are created by class name.
     */
    private final Context context;

    /**
     * The index in this list is the tab position, so the order of addTabPage calls fixes the tab
     * order.
     */
    private final ArrayList<String> fragmentsClassNames;

    public SectionsPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        context = activity;
        fragmentsClassNames = new ArrayList<>();
    }

    /**
     * Appends a fragment class name for a new tab and returns its position. lastIndexOf finds the
     * entry just added even when the same class name was registered earlier, so adding the same
     * class twice gives two tabs with different positions.
     */
    public int addTabPage(String fragmentClass) {
        fragmentsClassNames.add(fragmentClass);
        return fragmentsClassNames.lastIndexOf(fragmentClass);
    }

    /**
     * Arguments are stored only while no fragment exists for the position, and they are applied by
     * getItem when that fragment is created. Returns false if the fragment already exists, and
     * nothing is stored.
     */
    @Deprecated
    public boolean setArgumentsToUncreatedFragment(int itemPosition, Bundle parameters) {
        Fragment registeredFragment = getRegisteredFragment(itemPosition);
        if (registeredFragment == null) {
            bundleStore.put(itemPosition, parameters);
            return true;
        }
        return false;
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // The pager rejects any container that is not a ViewPager.
        if (!(container instanceof ViewPager))
            throw new IllegalArgumentException("ViewGroup object must be ViewPager of this adapter");
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the fragment the base class returns, whether it was created new or restored, so
        // getRegisteredFragment can find it by position.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Puts null in the slot rather than removing it, so a lookup for a destroyed page returns
        // null just as it does for a page never created.
        registeredFragments.put(position, null);
        super.destroyItem(container, position, object);
    }

    @Nullable
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    /**
     * Возвращаем созданный фрагмент для заданной позиции.
     */
    @Nullable
    public Fragment getFragmentForPosition(int position) {
        return getRegisteredFragment(position);
    }

    /**
     * Метод вызывается из Pager'а, когда надо отобразить новый фрагмент или обновить текущий.
     * Фрагмент создается по зарегистрированному для таба имени класса.
     *
     * @param position - номер необходимого таба в последовательном виде с 0 и более
     * @return Возвращаем созданный фрагмент таба
     */
    @Override
    public Fragment getItem(int position) {
        //1. проверяем корректность номера
        //2. если позиция корректна, то ищем имя класса с совпадающей позицией в массиве
        //3. затем непосредственно создаем фрагмент по имени класса
        //4. выставляем у фрагмента аргументы (если они есть в мапе)
        //5. в случае ошибки создаем пустой фрагмент
        Fragment fragment;
        // Positions past the registered tabs fall through to an EmptyListFragment, not an
        // exception.
        if (position < getCount()) {
            String fragmentClassName = fragmentsClassNames.get(position);
            if (fragmentClassName != null) {
                fragment = Fragment.instantiate(context, fragmentClassName);
                // The stored Bundle is removed after it is applied, so only the first fragment
                // created for this position gets it. A fragment recreated later for the same
                // position gets no arguments from here.
                Bundle stored = bundleStore.get(position, null);
                if (stored != null) {
                    fragment.setArguments(stored);
                    bundleStore.remove(position);
                }
                return fragment;
            }
        }
        fragment = Fragment.instantiate(context, EmptyListFragment.class.getName());
        return fragment;
    }

    @Override
    public int getCount() {
        return fragmentsClassNames.size();
    }

    //Имя таба не формируется, поэтому возвращаем null
    @Override
    public CharSequence getPageTitle(int position) {
        // Tabs have no titles.
        return null;
    }
}
