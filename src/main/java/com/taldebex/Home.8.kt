package com.taldebex
